// Stand-in for a child device, for running and testing the parent app here (node 20, built-in
// modules only). It speaks the protocol of stubs/libadb, the stand-in for libadb-android (see
// AbsAdbConnectionManager.java), and runs shell: and exec: streams against an in-memory state.
// Usage: node device.js [--connect N] [--pair N] [--tv] [--account] [--manufacturer M]
//   [--model M] [--sdk N] [--code NNNNNN]; env CONNECT_PORT, PAIR_PORT, TV=1, ACCOUNT=1,
//   MANUFACTURER, MODEL, SDK, PAIR_CODE. Prints one line at start:
//   device listening connect=<port> pair=<port> code=<6 digits>
'use strict';
const net = require('net');
const crypto = require('crypto');
const http = require('http');
const https = require('https');

const arg = (name) => {
  const i = process.argv.indexOf('--' + name);
  return i >= 0 ? process.argv[i + 1] : undefined;
};
const flag = (name, env) => process.argv.includes('--' + name) || process.env[env] === '1';
const opt = {
  connect: Number(arg('connect') ?? process.env.CONNECT_PORT ?? 0),
  pair: Number(arg('pair') ?? process.env.PAIR_PORT ?? 0),
  tv: flag('tv', 'TV'),
  account: flag('account', 'ACCOUNT'),
  manufacturer: arg('manufacturer') ?? process.env.MANUFACTURER ?? 'Generic',
  model: arg('model') ?? process.env.MODEL ?? 'KidsTV-Test',
  sdk: arg('sdk') ?? process.env.SDK ?? '34',
  code: arg('code') ?? process.env.PAIR_CODE ?? String(crypto.randomInt(0, 1e6)).padStart(6, '0'),
};

const CHILD = 'cc.galvevo.quiz.child';
const AUTHORITY = 'content://' + CHILD + '.provision';
const A11Y = CHILD + '/.GuardA11yService';
const props = {
  'ro.build.version.sdk': opt.sdk,
  'ro.product.manufacturer': opt.manufacturer,
  'ro.product.model': opt.model,
};
const state = {
  certs: [],               // certificates kept by pairing
  installed: new Set(),    // package names
  grants: new Set(),       // "pkg permission"
  appops: new Set(),       // "pkg op" set to allow
  idle: new Set(),         // deviceidle whitelist
  settings: { secure: {}, global: {}, system: {} },
  admin: null,             // active admin component
  owner: null,             // device owner component
  bound: null,             // the bind blob
};

const log = (line) => console.log(line);
const pkgOf = (component) => String(component).split('/')[0];
const installed = (pkg) => state.installed.has(pkg);

// Promise-based reading of a socket: whole lines during the handshake, then raw bytes.
function reader(sock) {
  let chunks = [], size = 0, ended = false, wake = null;
  const kick = () => { if (wake) { const w = wake; wake = null; w(); } };
  const more = () => new Promise((r) => { wake = r; });
  const flat = () => { chunks = [Buffer.concat(chunks)]; return chunks[0]; };
  sock.on('data', (d) => { chunks.push(d); size += d.length; kick(); });
  sock.on('end', () => { ended = true; kick(); });
  sock.on('close', () => { ended = true; kick(); });
  sock.on('error', () => {});
  return {
    async line() {
      for (;;) {
        const b = flat(), i = b.indexOf(10);
        if (i >= 0) {
          chunks = [b.subarray(i + 1)];
          size -= i + 1;
          return b.subarray(0, i).toString().trim();
        }
        if (ended || size > 1 << 20) return null;
        await more();
      }
    },
    async bytes(n) { // n bytes, or fewer when the other side ended first
      while (size < n && !ended) await more();
      const b = flat(), out = b.subarray(0, n);
      chunks = [b.subarray(out.length)];
      size -= out.length;
      return out;
    },
  };
}

// shell: split on ';' and '|' outside single quotes, drop 2>&1, strip the quotes.
function parse(line) {
  const cmds = [];
  let pipe = [], argv = [], tok = null, quoted = false;
  const endTok = () => { if (tok !== null && tok !== '2>&1') argv.push(tok); tok = null; };
  const endCmd = () => { endTok(); if (argv.length) pipe.push(argv); argv = []; };
  const endPipe = () => { endCmd(); if (pipe.length) cmds.push(pipe); pipe = []; };
  for (const ch of line) {
    if (quoted) { if (ch === "'") quoted = false; else tok += ch; }
    else if (ch === "'") { quoted = true; tok = tok ?? ''; }
    else if (/\s/.test(ch)) endTok();
    else if (ch === ';') endPipe();
    else if (ch === '|') endCmd();
    else tok = (tok ?? '') + ch;
  }
  endPipe();
  return cmds;
}

function shell(line) {
  let out = '';
  for (const pipe of parse(line)) {
    let input = '';
    for (const argv of pipe) input = run(argv, input);
    out += input;
  }
  return out;
}

function run(a, stdin) {
  switch (a[0]) {
    case 'echo': return a.slice(1).join(' ') + '\n';
    case 'getprop': return (props[a[1]] ?? '') + '\n';
    case 'grep': {
      const count = a[1] === '-c', word = count ? a[2] : a[1];
      const hits = String(stdin).split('\n').filter((l) => l && l.includes(word));
      return count ? hits.length + '\n' : hits.map((l) => l + '\n').join('');
    }
    case 'pm': return pm(a.slice(1), stdin);
    case 'cmd':
      if (Number(opt.sdk) < 24) return '/system/bin/sh: cmd: not found\n'; // cmd came with Android 7.0
      if (a[1] === 'package') return pm(a.slice(2), stdin);
      if (a[1] === 'deviceidle' && a[2] === 'whitelist' && a[3]?.startsWith('+')) {
        const pkg = a[3].slice(1);
        if (!installed(pkg)) return `Package not found: ${pkg}\n`;
        state.idle.add(pkg);
        return `Added: ${pkg}\n`;
      }
      return `Can't find service: ${a[1]}\n`;
    case 'appops':
      if (a[1] !== 'set' || a.length < 5) return 'Error: bad appops arguments\n';
      if (!installed(a[2])) return `Error: Unknown package: ${a[2]}\n`;
      if (a[4] === 'allow') state.appops.add(a[2] + ' ' + a[3]); else state.appops.delete(a[2] + ' ' + a[3]);
      return '';
    case 'am':
      if (a[1] === 'set-standby-bucket') return installed(a[2]) ? '' : `Error: Unknown package: ${a[2]}\n`;
      if (a[1] === 'start' && a[2] === '-n') {
        const head = `Starting: Intent { cmp=${a[3]} }\n`;
        return installed(pkgOf(a[3])) ? head : head + `Error type 3\nError: Activity class {${a[3]}} does not exist.\n`;
      }
      return `Unknown command: ${a[1]}\n`;
    case 'settings': {
      const table = state.settings[a[2]];
      if (!table) return 'Invalid namespace\n';
      if (a[1] === 'get') return (table[a[3]] ?? 'null') + '\n';
      if (a[1] === 'put') { table[a[3]] = a.slice(4).join(' '); return ''; }
      return `Unknown command: ${a[1]}\n`;
    }
    case 'dpm': return dpm(a.slice(1));
    case 'dumpsys':
      if (a[1] !== 'device_policy') return `Can't find service: ${a[1]}\n`;
      return 'Current Device Policy Manager state:\n' +
        (state.owner ? `  Device Owner: \n    admin=ComponentInfo{${state.owner}}\n` : '') +
        '  Enabled Device Admins (User 0, provisioningState: 0):\n' +
        (state.admin ? `    ${state.admin}:\n` : '');
    case 'content': return content(a.slice(1));
    default: return `/system/bin/sh: ${a[0]}: not found\n`;
  }
}

function pm(a, stdin) {
  const pkg = a[a.length - 1];
  switch (a[0]) {
    case 'list':
      if (a[1] !== 'features') return `Unknown command: list ${a[1]}\n`;
      return ['android.hardware.wifi', 'android.software.webview']
        .concat(opt.tv ? ['android.software.leanback', 'android.software.leanback_only'] : [])
        .map((f) => `feature:${f}\n`).join('');
    case 'path': return installed(a[1]) ? `package:/data/app/${a[1]}/base.apk\n` : '';
    case 'grant':
      if (!installed(a[1])) return `Exception occurred while executing 'grant':\njava.lang.IllegalArgumentException: Unknown package: ${a[1]}\n`;
      state.grants.add(a[1] + ' ' + a[2]);
      return '';
    case 'uninstall':
      if (!installed(pkg)) return 'Failure [DELETE_FAILED_INTERNAL_ERROR]\n';
      if (pkgOf(state.admin) === pkg || pkgOf(state.owner) === pkg) return 'Failure [DELETE_FAILED_DEVICE_POLICY_MANAGER]\n';
      state.installed.delete(pkg);
      for (const set of [state.grants, state.appops]) for (const k of set) if (k.startsWith(pkg + ' ')) set.delete(k);
      state.idle.delete(pkg);
      return 'Success\n';
    case 'install': {
      const i = a.indexOf('-S'), n = i >= 0 ? Number(a[i + 1]) : 0;
      if (!(n > 0) || !stdin || stdin.length < n) return 'Failure [INSTALL_FAILED_INVALID_APK]\n';
      state.installed.add(CHILD);
      return 'Success\n';
    }
    default: return `Unknown command: ${a[0]}\n`;
  }
}

function dpm(a) {
  const comp = a[a.length - 1];
  const failure = (e) => `Exception occurred while executing '${a[0]}':\n${e}\n` +
    '\tat com.android.server.devicepolicy.DevicePolicyManagerService.setDeviceOwner(Unknown Source)\n' +
    '\tat com.android.server.devicepolicy.DevicePolicyManagerServiceShellCommand.onCommand(Unknown Source)\n';
  if (a[0] !== 'set-device-owner' && a[0] !== 'set-active-admin') return `Unknown command: ${a[0]}\n`;
  if (!installed(pkgOf(comp))) return failure(`java.lang.IllegalArgumentException: Unknown admin: ComponentInfo{${comp}}`);
  if (a[0] === 'set-active-admin') {
    state.admin = comp;
    return `Success: Active admin set to component {${comp}}\n`;
  }
  if (opt.account) return failure('java.lang.IllegalStateException: Not allowed to set the device owner because there are already some accounts on the device');
  if (state.owner) return failure(`java.lang.IllegalStateException: Trying to set the device owner (${comp}), but device owner (${state.owner}) is already set.`);
  state.owner = state.admin = comp;
  return `Success: Device owner set to package ${pkgOf(comp)}\nActive admin set to component {${comp}}\n`;
}

function status() {
  const on = installed(CHILD), secure = state.settings.secure;
  return {
    accessibility: on && String(secure.enabled_accessibility_services ?? '').split(':').includes(A11Y) &&
      secure.accessibility_enabled === '1',
    overlay: on && state.appops.has(CHILD + ' SYSTEM_ALERT_WINDOW'),
    batteryExempt: on && state.idle.has(CHILD),
    deviceAdmin: on && (pkgOf(state.admin) === CHILD || pkgOf(state.owner) === CHILD),
    deviceOwner: on && pkgOf(state.owner) === CHILD,
    secureSettings: on && state.grants.has(CHILD + ' android.permission.WRITE_SECURE_SETTINGS'),
  };
}

function content(a) {
  if (a[0] !== 'call') return `Unknown command: ${a[0]}\n`;
  const o = {};
  for (let i = 1; i < a.length; i += 2) o[a[i].replace(/^--/, '')] = a[i + 1];
  if (o.uri !== AUTHORITY || !installed(CHILD)) return `Error while accessing provider:${String(o.uri).replace('content://', '')}\n`;
  if (o.method === 'status') return `Result: Bundle[{status=${JSON.stringify(status())}}]\n`;
  if (o.method !== 'bind') return 'Result: null\n';
  let b;
  try { b = JSON.parse(Buffer.from(o.arg ?? '', 'base64').toString('utf8')); } catch { b = null; }
  if (!b || typeof b !== 'object') return 'Result: Bundle[{ok=false}]\n';
  state.bound = b;
  log(`device bound ${b.deviceId ?? 'offline'}`);
  if (b.server && b.deviceId && b.deviceToken) report(b);
  return 'Result: Bundle[{ok=true}]\n';
}

// Tells the server once that this device is online, as the child app does after binding.
function report(b) {
  const url = new URL(String(b.server).replace(/\/+$/, '') + '/api/device/report');
  const body = JSON.stringify({ tv: opt.tv, status: status() });
  const req = (url.protocol === 'https:' ? https : http).request(url, {
    method: 'POST',
    headers: {
      'Content-Type': 'application/json',
      'Content-Length': Buffer.byteLength(body),
      Authorization: 'Bearer ' + b.deviceToken,
    },
  }, (res) => { res.resume(); log(`device report ${res.statusCode}`); });
  req.setTimeout(10000, () => req.destroy(new Error('timeout')));
  req.on('error', (e) => log(`device report failed: ${e.message}`));
  req.end(body);
}

async function serve(dest, r, sock) {
  if (dest.startsWith('shell:')) return sock.end(shell(dest.slice(6)));
  if (!dest.startsWith('exec:')) return sock.end(`error: unknown service ${dest}\n`);
  const a = dest.slice(5).trim().split(/\s+/);
  const isInstall = (a[0] === 'pm' && a[1] === 'install') || (a[0] === 'cmd' && a[1] === 'package' && a[2] === 'install');
  const i = a.indexOf('-S'), n = isInstall && i >= 0 ? Number(a[i + 1]) : 0;
  const stdin = n > 0 ? await r.bytes(n) : Buffer.alloc(0);
  sock.end(run(a, stdin));
}

// A failing handler drops its connection and leaves the device running.
const handler = (fn) => (sock) => fn(sock).catch((e) => { log(`device error: ${e.message}`); sock.destroy(); });

const pairServer = net.createServer(handler(async (sock) => {
  const r = reader(sock);
  const m = /^PAIR (\S+) (\S+)$/.exec((await r.line()) ?? '');
  let cert = null;
  try { if (m && m[1] === opt.code) cert = new crypto.X509Certificate(Buffer.from(m[2], 'base64')); } catch { cert = null; }
  if (cert && !state.certs.some((c) => c.fingerprint256 === cert.fingerprint256)) state.certs.push(cert);
  log(cert ? 'device paired' : 'device pairing refused');
  sock.end(cert ? 'OK\n' : 'REFUSED\n');
}));

// Half-open: an upload that ends early still gets its Failure line back.
const connectServer = net.createServer({ allowHalfOpen: true }, handler(async (sock) => {
  const r = reader(sock);
  const token = crypto.randomBytes(32);
  sock.write('TOKEN ' + token.toString('base64') + '\n');
  const m = /^SIGN (\S+)/.exec((await r.line()) ?? '');
  const ok = m && state.certs.some((c) => {
    try { return crypto.verify('sha256', token, c.publicKey, Buffer.from(m[1], 'base64')); } catch { return false; }
  });
  if (!ok) return sock.end('REFUSED\n');
  sock.write('OK\n');
  const what = (await r.line()) ?? '';
  if (what === 'SESSION') return sock.on('end', () => sock.end()); // open until the app closes it
  if (what.startsWith('OPEN ')) return serve(what.slice(5), r, sock);
  sock.end();
}));

const listen = (server, port) => new Promise((resolve, reject) => {
  server.once('error', reject);
  server.listen(port, '127.0.0.1', () => resolve(server.address().port));
});

Promise.all([listen(connectServer, opt.connect), listen(pairServer, opt.pair)]).then(([c, p]) => {
  log(`device listening connect=${c} pair=${p} code=${opt.code}`);
}, (e) => {
  console.error(`device: ${e.message}`);
  process.exit(1);
});
