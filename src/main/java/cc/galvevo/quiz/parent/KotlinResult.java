/*
 * Inspects a kotlin.Result passed as a plain Object, which is either the success value itself or a
 * Result.Failure wrapper.
 */
package cc.galvevo.quiz.parent;

import kotlin.Result;

/**
 * 受 kotlin.Result 擦除影响不能调到的签名，外侧转发。
 */
public final class KotlinResult {
    private KotlinResult() {}

    public static boolean isFailure(Object result) { return result instanceof Result.Failure; }

    /**
     * Any object that is not a Failure, null included, counts as success.
     */
    public static boolean isSuccess(Object result) { return !(result instanceof Result.Failure); }

    public static Throwable exceptionOrNull(Object result) {
        return result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
    }
}
