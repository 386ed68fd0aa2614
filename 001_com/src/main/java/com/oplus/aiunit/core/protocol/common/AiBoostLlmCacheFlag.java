package com.oplus.aiunit.core.protocol.common;

/**
 * Cache flags handed to the native LLM inference when it resumes.
 */
public enum AiBoostLlmCacheFlag {
    AIBOOST_LLM_CACHE_VALIDATE_INPUT(1);

    private final int value;

    AiBoostLlmCacheFlag(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
