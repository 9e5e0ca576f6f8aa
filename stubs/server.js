// A stand-in for the family server, for running and testing the parent app (cc.galvevo.quiz.parent)
// here. It follows shared/API.md (beside this repository). Everything is kept in memory and is lost when it stops.
// Billing is a stand-in too: orders can be created, but they are never paid and it never grants
// membership.
//
// Run: node stubs/server.js   (node 20, built-in modules only)
// Env: PORT (default 8787; 0 takes a free port), and for the app update UPDATE_APK (file path),
//      UPDATE_VERSION_CODE, UPDATE_VERSION_NAME.
// Console lines: "server listening on <port>", "family created <familyId>",
//      "mail to <email>: code <code>", "provision report <step> <ok> <log first 200 chars>".
'use strict';
const http = require('http');
const crypto = require('crypto');
const fs = require('fs');
const path = require('path');
const { URL } = require('url');

const PORT = process.env.PORT ? Number(process.env.PORT) : 8787;
const FREE_TRIALS = 10;
const ONLINE_MS = 2 * 60 * 1000;
const CODE_MS = 10 * 60 * 1000; // e-mail codes
const TICKET_MS = 10 * 60 * 1000; // reclaim tickets
const MAX_PIN_TRIES = 5;
const WEEK_MS = 7 * 24 * 3600 * 1000;
const SUBJECTS_FILE = path.join(__dirname, 'subjects.json');
const UPDATE = process.env.UPDATE_APK && process.env.UPDATE_VERSION_CODE && process.env.UPDATE_VERSION_NAME
  ? { file: process.env.UPDATE_APK, code: Number(process.env.UPDATE_VERSION_CODE), name: process.env.UPDATE_VERSION_NAME }
  : null;
// Amounts are in fen.
const PLANS = {
  month: { name: '月度会员', amount: 1990, days: 30 },
  year: { name: '年度会员', amount: 9900, orig: 23880, promo: '限时', days: 365 },
  life: { name: '终身会员', amount: 19900, days: 36500, lifetime: true },
};
const REWARD_RULE = '推荐的家长绑定孩子设备并且孩子开始答题，就算推荐成功：每成功 1 户送你 1 年会员，推荐多户累加多年。';

// ---- state (in memory) ----
const accounts = new Map(); // phone -> {phone, nickname, email, salt, hash, emailVerified, families:[id]}
const accountTokens = new Map(); // account token -> phone
const families = new Map(); // family id -> family
const familyTokens = new Map(); // family token -> family id
const devices = new Map(); // device id -> device
const deviceTokens = new Map(); // device token -> device id
const waiting = new Map(); // ticket -> child device waiting to be bound {ticket, code, model, ip, at, deviceId}
const emailCodes = new Map(); // lower-case email -> {code, at}
const reclaims = new Map(); // ticket -> {family, target, auto, at, fails}
const orders = new Map(); // outTradeNo -> {family, plan, at}
const provisionReports = []; // {step, ok, log, at}
const waiters = new Map(); // family id -> Set of functions that wake a held notices request
let noticeSeq = 0;
let orderSeq = 0;

// ---- helpers ----
class HttpError extends Error {
  constructor(status, message) { super(message); this.status = status; }
}
function fail(status, message) { throw new HttpError(status, message); }
const RAW = Symbol('raw'); // a handler that wrote the response itself

const rand = (bytes) => crypto.randomBytes(bytes).toString('hex');
const sha256 = (s) => crypto.createHash('sha256').update(s, 'utf8').digest('hex');
const str = (v) => (v == null ? '' : String(v).trim());
const isObj = (v) => v !== null && typeof v === 'object' && !Array.isArray(v);
const header = (req, name) => str(req.headers[name]);
const ipOf = (req) => String(req.socket.remoteAddress || '').replace(/^::ffff:/, '');
const digits = (n) => String(crypto.randomInt(0, 10 ** n)).padStart(n, '0');

function hashPassword(salt, password) {
  return crypto.scryptSync(password, salt, 32).toString('hex');
}
function password(v) { return typeof v === 'string' ? v : v == null ? '' : String(v); }

function newId(map) {
  let id;
  do id = rand(4); while (map.has(id));
  return id;
}

function bearer(req) {
  const m = /^Bearer\s+(\S+)/i.exec(header(req, 'authorization'));
  return m ? m[1] : '';
}

// The family of the request's family token; 401 when it is missing or unknown (optional: null when missing).
function familyOf(c, optional) {
  const token = bearer(c.req);
  if (!token && optional) return null;
  const id = familyTokens.get(token);
  if (!id) fail(401, '请先创建家庭');
  return families.get(id);
}

function accountOf(c) {
  const phone = accountTokens.get(header(c.req, 'x-account-token'));
  if (!phone) fail(401, '请先登录账号');
  return accounts.get(phone);
}

function loginAnswer(a) {
  const token = rand(16);
  accountTokens.set(token, a.phone);
  return { token, account: { phone: a.phone, nickname: a.nickname } };
}

// Records where the parent app is: last IP, and X-Client-Model and X-Device-Fp when they are sent.
function seen(f, req) {
  f.ip = ipOf(req);
  f.model = header(req, 'x-client-model') || f.model;
  f.fp = header(req, 'x-device-fp') || f.fp;
  f.seenAt = Date.now();
}

function newFamily(req, ref) {
  const id = newId(families);
  const inviter = ref ? [...families.values()].find((x) => x.refCode === ref) : null;
  const f = {
    id, createdAt: Date.now(), ip: '', model: '', fp: '', refCode: '',
    invitedBy: inviter ? inviter.id : null,
    trialsLeft: FREE_TRIALS, everBound: false, answered: false,
    notices: [], unread: 0, feedback: [], dismissed: new Set(), members: new Map(),
  };
  families.set(id, f);
  seen(f, req);
  console.log(`family created ${id}`);
  return f;
}

function familyToken(f) {
  const token = rand(16);
  familyTokens.set(token, f.id);
  return token;
}

const devicesOf = (f) => [...devices.values()].filter((d) => d.family === f.id);

function addDevice(f, name, model, config) {
  const d = {
    id: newId(devices), token: rand(16), family: f.id, name, model, tv: false,
    status: {}, config, configVersion: 1, lastSeen: 0, answers: [], commands: [],
  };
  devices.set(d.id, d);
  deviceTokens.set(d.token, d.id);
  f.everBound = true;
  return d;
}

// The device as answered to the app.
function deviceView(d) {
  return {
    id: d.id, name: d.name, model: d.model, tv: d.tv,
    online: Date.now() - d.lastSeen < ONLINE_MS,
    status: d.status, config: d.config, configVersion: d.configVersion,
  };
}

function familyDevice(c) {
  const f = familyOf(c);
  const d = devices.get(c.id);
  if (!d || d.family !== f.id) fail(404, '找不到这台设备');
  return { f, d };
}

function notify(f, kind, title, text, feedback) {
  f.notices.push({ id: ++noticeSeq, kind, title, text, feedback });
  const set = waiters.get(f.id);
  if (set) for (const wake of [...set]) wake();
}

// Children waiting to be bound on the family's last IP that the family has not dismissed.
function nearbyOf(f) {
  const list = [];
  for (const w of waiting.values()) {
    if (!w.deviceId && f.ip && w.ip === f.ip && !f.dismissed.has(w.ticket)) {
      list.push({ ticket: w.ticket, model: w.model, codeTail: w.code.slice(-4) });
    }
  }
  return list;
}

function bindWaiting(f, w) {
  const d = addDevice(f, w.model || '孩子设备', w.model, {});
  w.deviceId = d.id;
  return d;
}

function refCodeOf(f) {
  const abc = 'abcdefghijklmnopqrstuvwxyz23456789';
  while (!f.refCode) {
    let code = '';
    for (let i = 0; i < 6; i++) code += abc[crypto.randomInt(abc.length)];
    if (![...families.values()].some((x) => x.refCode === code)) f.refCode = code;
  }
  return f.refCode;
}

function stats(d) {
  const now = Date.now();
  const since = now - WEEK_MS;
  const midnight = new Date(now);
  midnight.setHours(0, 0, 0, 0);
  const today0 = midnight.getTime();
  const subjects = {};
  const recent = [];
  let timeouts7d = 0, answersToday = 0, timeoutsToday = 0;
  // Walked newest-appended first, so among equal ts the later answer stays first after the sort.
  for (let i = d.answers.length - 1; i >= 0; i--) {
    const a = d.answers[i];
    if (a.ts < since) continue;
    const today = a.ts >= today0;
    if (a.timeout) {
      timeouts7d++;
      if (today) timeoutsToday++;
      continue;
    }
    const s = subjects[a.subject] || (subjects[a.subject] = { total: 0, correct: 0 });
    s.total++;
    if (a.correct) s.correct++;
    if (today) answersToday++;
    recent.push({ correct: a.correct, q: a.q, subject: a.subject, ts: a.ts, picked: a.picked });
  }
  recent.sort((x, y) => y.ts - x.ts);
  return { subjects, timeouts7d, answersToday, timeoutsToday, recent: recent.slice(0, 50) };
}

function referralStatus(bound, answered) {
  if (bound && answered) return '推荐成功，奖励 1 年会员';
  if (bound) return '已绑定孩子设备，等孩子开始答题';
  if (answered) return '孩子已开始答题，等绑定孩子设备';
  return '已加入，等绑定孩子设备';
}

// Holds a notices request until a notice is queued for the family, the time runs out or the
// client goes away.
function holdNotices(c, f, seconds) {
  return new Promise((done) => {
    let set = waiters.get(f.id);
    if (!set) waiters.set(f.id, (set = new Set()));
    const finish = () => {
      clearTimeout(timer);
      set.delete(finish);
      if (!set.size) waiters.delete(f.id);
      c.res.off('close', finish);
      done();
    };
    const timer = setTimeout(finish, seconds * 1000);
    set.add(finish);
    c.res.on('close', finish);
  });
}

// ---- routes ----
const routes = [];
function on(method, pattern, fn) {
  routes.push({ method, re: new RegExp('^' + pattern.replace('{id}', '([^/]+)') + '$'), fn });
}

// Subjects and app update
on('GET', '/api/bank/index', () => ({ subjects: JSON.parse(fs.readFileSync(SUBJECTS_FILE, 'utf8')) }));

function updateSize() {
  if (!UPDATE) return -1;
  try { return fs.statSync(UPDATE.file).size; } catch { return -1; }
}
on('GET', '/api/app/version', () => {
  const size = updateSize();
  if (size < 0) return {};
  return { parent: { versionCode: UPDATE.code, versionName: UPDATE.name, path: '/api/app/parent.apk', size } };
});
on('GET', '/api/app/parent.apk', (c) => {
  const size = updateSize();
  if (size < 0) fail(404, '现在没有可下载的新版本');
  c.res.writeHead(200, { 'Content-Type': 'application/vnd.android.package-archive', 'Content-Length': size });
  fs.createReadStream(UPDATE.file).pipe(c.res);
  return RAW;
});

// Accounts
on('POST', '/api/account/register', (c) => {
  const phone = str(c.b.phone), email = str(c.b.email), pw = password(c.b.password);
  if (!phone || !email || !pw) fail(400, '手机号、邮箱、密码都要填');
  if (pw.length < 8) fail(400, '密码至少 8 位');
  if (pw !== password(c.b.password2)) fail(400, '两次输入的密码不一致');
  if (accounts.has(phone)) fail(409, '这个手机号已经注册过了');
  const salt = rand(16);
  const a = { phone, nickname: str(c.b.nickname), email, salt, hash: hashPassword(salt, pw), emailVerified: false, families: [] };
  accounts.set(phone, a);
  return loginAnswer(a);
});

on('POST', '/api/account/login', (c) => {
  const a = accounts.get(str(c.b.phone));
  if (!a || hashPassword(a.salt, password(c.b.password)) !== a.hash) fail(400, '手机号或密码不对');
  return loginAnswer(a);
});

on('POST', '/api/account/email-code', (c) => {
  const email = str(c.b.email);
  if (!email) fail(400, '请先填写注册邮箱');
  const code = digits(6);
  emailCodes.set(email.toLowerCase(), { code, at: Date.now() });
  console.log(`mail to ${email}: code ${code}`);
  return { sent: true };
});

on('POST', '/api/account/password/reset', (c) => {
  const email = str(c.b.email).toLowerCase(), pw = password(c.b.password);
  const rec = emailCodes.get(email);
  if (!email || !rec || rec.code !== str(c.b.code) || Date.now() - rec.at > CODE_MS) fail(400, '验证码不对或已过期');
  if (pw.length < 8) fail(400, '密码至少 8 位');
  const list = [...accounts.values()].filter((a) => a.email.toLowerCase() === email);
  if (!list.length) fail(404, '这个邮箱没有注册过账号');
  for (const a of list) {
    a.salt = rand(16);
    a.hash = hashPassword(a.salt, pw);
    a.emailVerified = true;
  }
  emailCodes.delete(email);
  return {};
});

on('GET', '/api/account/me', (c) => {
  const a = accountOf(c);
  return {
    account: { phone: a.phone, nickname: a.nickname, emailVerified: a.emailVerified },
    families: a.families.map((id) => {
      const f = families.get(id);
      return { id, devices: devicesOf(f).length, role: f.members.get(a.phone) };
    }),
  };
});

on('POST', '/api/account/bind-family', (c) => {
  const a = accountOf(c);
  const f = familyOf(c);
  let role = f.members.get(a.phone);
  if (!role) {
    role = f.members.size ? 'member' : 'owner';
    f.members.set(a.phone, role);
    a.families.push(f.id);
  }
  return { role };
});

on('POST', '/api/account/enter-family', (c) => {
  const a = accountOf(c);
  const id = str(c.b.familyId);
  if (!a.families.includes(id)) fail(403, '这个家庭不在你的账号下');
  return { token: familyToken(families.get(id)) };
});

on('POST', '/api/account/password/change', (c) => {
  const a = accountOf(c);
  if (hashPassword(a.salt, password(c.b.oldPassword)) !== a.hash) fail(400, '当前密码不对');
  const pw = password(c.b.newPassword);
  if (pw.length < 8) fail(400, '密码至少 8 位');
  a.salt = rand(16);
  a.hash = hashPassword(a.salt, pw);
  return {};
});

on('POST', '/api/account/logout', (c) => {
  accountOf(c);
  accountTokens.delete(header(c.req, 'x-account-token'));
  return {};
});

// Families
on('POST', '/api/family/create', (c) => {
  const f = newFamily(c.req, str(c.b.ref));
  return { token: familyToken(f) };
});

on('POST', '/api/family/heartbeat', (c) => {
  seen(familyOf(c), c.req);
  return {};
});

on('POST', '/api/hello', (c) => {
  const f = familyOf(c, true);
  if (f) seen(f, c.req);
  return {};
});

on('GET', '/api/family/share', (c) => ({ code: refCodeOf(familyOf(c)) }));

on('GET', '/api/family/referrals', (c) => {
  const f = familyOf(c);
  const invited = [...families.values()].filter((x) => x.invitedBy === f.id).sort((x, y) => x.createdAt - y.createdAt);
  const list = invited.map((x, i) => {
    const bound = x.everBound, answered = x.answered, rewarded = bound && answered;
    return { no: i + 1, joinedAt: x.createdAt, bound, answered, rewarded, status: referralStatus(bound, answered) };
  });
  return { rewarded: list.filter((x) => x.rewarded).length, invited: list.length, rewardRule: REWARD_RULE, list };
});

// Devices
on('POST', '/api/family/devices', (c) => {
  const f = familyOf(c);
  const model = str(c.b.model);
  const d = addDevice(f, str(c.b.name) || model || '孩子设备', model, isObj(c.b.config) ? c.b.config : {});
  return { id: d.id, token: d.token, configVersion: d.configVersion };
});

on('GET', '/api/family/devices', (c) => ({ devices: devicesOf(familyOf(c)).map(deviceView) }));

on('GET', '/api/family/devices/{id}', (c) => ({ device: deviceView(familyDevice(c).d) }));

on('DELETE', '/api/family/devices/{id}', (c) => {
  const { d } = familyDevice(c);
  devices.delete(d.id);
  deviceTokens.delete(d.token);
  return {};
});

on('POST', '/api/family/devices/{id}/config', (c) => {
  const { d } = familyDevice(c);
  if (!isObj(c.b.config)) fail(400, '设置内容不对，请重新设置');
  d.config = c.b.config;
  d.configVersion++;
  return { configVersion: d.configVersion };
});

on('POST', '/api/family/devices/{id}/command', (c) => {
  const { f, d } = familyDevice(c);
  const cmd = str(c.b.cmd);
  if (cmd !== 'quiz' && cmd !== 'allowUninstall') fail(400, '不支持这个操作');
  // Membership is never granted here, so only the free trials count.
  if (f.trialsLeft <= 0) fail(403, '免费体验已用完，请开通订阅后继续使用');
  d.commands.push(cmd);
  return {};
});

on('GET', '/api/family/devices/{id}/stats', (c) => stats(familyDevice(c).d));

// Binding a child device
on('POST', '/api/device/hello', (c) => {
  let code;
  do code = digits(8); while ([...waiting.values()].some((w) => !w.deviceId && w.code === code));
  const w = { ticket: rand(16), code, model: str(c.b.model), ip: ipOf(c.req), at: Date.now(), deviceId: null };
  waiting.set(w.ticket, w);
  return { code, ticket: w.ticket };
});

on('GET', '/api/device/bound', (c) => {
  const w = waiting.get(str(c.q.get('ticket')));
  const d = w && w.deviceId && devices.get(w.deviceId);
  return d ? { id: d.id, token: d.token } : {};
});

on('POST', '/api/family/bind', (c) => {
  const f = familyOf(c);
  const code = str(c.b.code);
  const open = [...waiting.values()].filter((w) => !w.deviceId);
  let w;
  if (/^\d{8}$/.test(code)) w = open.find((x) => x.code === code);
  else if (/^\d{4}$/.test(code)) {
    // A 4-digit code is the tail of the 8-digit one; a child on the family's network goes first.
    const tail = open.filter((x) => x.code.endsWith(code));
    w = tail.find((x) => x.ip === f.ip) || tail[0];
  }
  if (!w) fail(404, '没有找到等待绑定的孩子设备');
  const d = bindWaiting(f, w);
  return { id: d.id, name: d.name };
});

on('POST', '/api/family/nearby/claim', (c) => {
  const f = familyOf(c);
  const w = waiting.get(str(c.b.ticket));
  if (!w || w.deviceId) fail(404, '没有找到等待绑定的孩子设备');
  return { name: bindWaiting(f, w).name };
});

on('POST', '/api/family/nearby/dismiss', (c) => {
  const f = familyOf(c);
  const w = waiting.get(str(c.b.ticket));
  if (!w || w.deviceId) fail(404, '没有找到等待绑定的孩子设备');
  f.dismissed.add(w.ticket);
  return {};
});

// The child's reports
on('POST', '/api/device/report', (c) => {
  const d = devices.get(deviceTokens.get(bearer(c.req)));
  if (!d) fail(401, '找不到这台设备');
  const f = families.get(d.family);
  d.lastSeen = Date.now();
  if (c.b.tv !== undefined) d.tv = !!c.b.tv;
  if (isObj(c.b.status)) d.status = c.b.status;
  const answers = (Array.isArray(c.b.answers) ? c.b.answers : []).filter(isObj).map((a) => ({
    q: str(a.q), subject: str(a.subject), correct: !!a.correct, picked: a.picked == null ? '' : a.picked,
    ts: Number.isFinite(Number(a.ts)) && Number(a.ts) > 0 ? Number(a.ts) : Date.now(), timeout: !!a.timeout,
  }));
  if (answers.length) {
    d.answers.push(...answers);
    f.trialsLeft = Math.max(0, f.trialsLeft - answers.length);
    f.answered = true;
    const done = answers.filter((a) => !a.timeout);
    const timeouts = answers.length - done.length;
    let text = `${d.name} 刚答了 ${done.length} 题，答对 ${done.filter((a) => a.correct).length} 题`;
    if (timeouts) text += `，超时放行 ${timeouts} 次`;
    notify(f, 'quiz', '孩子答题了', text, false);
  }
  const commands = d.commands;
  d.commands = [];
  return { config: d.config, configVersion: d.configVersion, commands };
});

// Reclaiming devices of an earlier family
on('GET', '/api/family/suggest', (c) => {
  const f = familyOf(c);
  const ip = ipOf(c.req), model = header(c.req, 'x-client-model'), fp = header(c.req, 'x-device-fp');
  const candidates = [];
  for (const o of families.values()) {
    if (o.id === f.id || o.ip !== ip) continue;
    const list = devicesOf(o);
    if (!list.length) continue;
    const auto = !!fp && o.fp === fp;
    const ticket = rand(16);
    reclaims.set(ticket, { family: f.id, target: o.id, auto, at: Date.now(), fails: 0 });
    candidates.push({
      ticket, auto, devices: list.length,
      withPin: list.filter((d) => isObj(d.config) && typeof d.config.pinHash === 'string' && d.config.pinHash).length,
      strength: model && o.model === model ? 'model' : 'network', seenAt: o.seenAt,
    });
  }
  // The app offers only the first candidate: the surest goes first, then the one seen last.
  const rank = (x) => (x.auto ? 2 : 0) + (x.strength === 'model' ? 1 : 0);
  candidates.sort((x, y) => rank(y) - rank(x) || y.seenAt - x.seenAt);
  return { candidates: candidates.map(({ seenAt, ...x }) => x) };
});

on('POST', '/api/family/reclaim', (c) => {
  const f = familyOf(c);
  const ticket = str(c.b.ticket);
  const t = reclaims.get(ticket);
  if (!t || t.family !== f.id || Date.now() - t.at > TICKET_MS) fail(410, '找回请求已过期，请重新打开家长端');
  if (t.fails >= MAX_PIN_TRIES) fail(429, '尝试次数太多，请稍后再试');
  const o = families.get(t.target);
  const list = devicesOf(o);
  if (c.b.auto === true) {
    if (!t.auto) fail(403, '需要输入家长密码才能找回这些设备');
  } else {
    const pin = str(c.b.pin);
    if (!pin) fail(400, '请输入家长密码');
    const right = list.some((d) => isObj(d.config) && typeof d.config.pinHash === 'string' && d.config.pinHash &&
      sha256(str(d.config.pinSalt) + pin) === d.config.pinHash.toLowerCase());
    if (!right) {
      t.fails++;
      if (t.fails >= MAX_PIN_TRIES) fail(429, '尝试次数太多，请稍后再试');
      fail(403, '家长密码不对');
    }
  }
  reclaims.delete(ticket);
  for (const d of list) d.family = f.id;
  if (list.length) f.everBound = true;
  return { devices: list.length };
});

// Notices and feedback
on('GET', '/api/family/notices', async (c) => {
  const f = familyOf(c);
  const wait = Math.min(30, Math.max(0, Number(c.q.get('wait')) || 0));
  if (wait > 0 && !f.notices.length) await holdNotices(c, f, wait);
  if (c.gone()) return RAW; // the client left: keep the notices for the next request
  return { notices: f.notices.splice(0), nearby: nearbyOf(f), unread: f.unread };
});

on('GET', '/api/family/feedback', (c) => {
  const f = familyOf(c);
  f.unread = 0;
  return { messages: f.feedback.map((m) => ({ mine: m.mine, text: m.text, ts: m.ts })) };
});

on('POST', '/api/family/feedback', (c) => {
  const f = familyOf(c);
  const text = str(c.b.text);
  if (!text) fail(400, '反馈内容不能为空');
  f.feedback.push({ mine: true, text, ts: Date.now() });
  return {};
});

on('POST', '/api/team/reply', (c) => {
  const f = families.get(str(c.b.family));
  if (!f) fail(404, '找不到这个家庭');
  const text = str(c.b.text);
  if (!text) fail(400, '回复内容不能为空');
  f.feedback.push({ mine: false, text, ts: Date.now() });
  f.unread++;
  notify(f, 'feedback', '客服回复', text, true);
  return {};
});

// Subscription and pay (a billing stand-in: never paid, never grants membership)
on('GET', '/api/family/subscription', (c) => {
  const f = familyOf(c);
  return {
    active: false, expiresAt: 0, quizTrialsLeft: f.trialsLeft, freeQuizTrials: FREE_TRIALS,
    payEnabled: true, plans: PLANS,
  };
});

on('POST', '/api/pay/create', (c) => {
  const f = familyOf(c);
  const plan = str(c.b.plan);
  if (!Object.prototype.hasOwnProperty.call(PLANS, plan)) fail(400, '没有这个套餐');
  const outTradeNo = 'T' + Date.now() + String(++orderSeq).padStart(4, '0');
  orders.set(outTradeNo, { family: f.id, plan, at: Date.now() });
  return { codeUrl: `https://pay.invalid/qr?order=${outTradeNo}&amount=${PLANS[plan].amount}`, outTradeNo };
});

on('GET', '/api/pay/status', (c) => {
  const f = familyOf(c);
  const order = orders.get(str(c.q.get('outTradeNo')));
  if (!order || order.family !== f.id) fail(404, '找不到这个订单');
  return { paid: false };
});

// Provisioning log
on('POST', '/api/provision/report', (c) => {
  const step = str(c.b.step), ok = c.b.ok === true || c.b.ok === 'true', log = c.b.log == null ? '' : String(c.b.log);
  provisionReports.push({ step, ok, log, at: Date.now() });
  console.log(`provision report ${step} ${ok} ${log.slice(0, 200).replace(/[\r\n]/g, ' ')}`);
  return {};
});

// ---- server ----
function sendJson(res, status, obj) {
  const body = JSON.stringify(obj);
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': Buffer.byteLength(body) });
  res.end(body);
}

async function handle(req, res, raw, gone) {
  const url = new URL(req.url, 'http://localhost');
  let match = null;
  const route = routes.find((r) => r.method === req.method && (match = r.re.exec(url.pathname)));
  if (!route) fail(404, '没有这个接口');
  let b = {};
  if (raw.trim()) {
    try { b = JSON.parse(raw); } catch { fail(400, '请求内容不是有效的 JSON'); }
    if (!isObj(b)) fail(400, '请求内容格式不对');
  }
  let id = '';
  try { id = decodeURIComponent(match[1] || ''); } catch { fail(404, '找不到这台设备'); }
  return route.fn({ req, res, b, q: url.searchParams, id, gone });
}

const server = http.createServer((req, res) => {
  let closed = false;
  res.on('close', () => { closed = true; });
  const chunks = [];
  req.on('data', (chunk) => chunks.push(chunk));
  req.on('end', async () => {
    let status = 200, out;
    try {
      out = await handle(req, res, Buffer.concat(chunks).toString('utf8'), () => closed);
      if (out === RAW) return;
    } catch (e) {
      if (e instanceof HttpError) { status = e.status; out = { error: e.message }; }
      else { console.error(e); status = 500; out = { error: '服务器出了点问题，请稍后再试' }; }
    }
    if (!closed) sendJson(res, status, out || {});
  });
});

server.listen(PORT, '127.0.0.1', () => {
  console.log(`server listening on ${server.address().port}`);
});
