/*
 * Callback that receives generated content with its frame package and returns a boolean.
 */
package com.oplus.rensalia.oapoaa.infer;

import com.oplus.aiunit.core.FramePackage;

public interface LlmCallbackK {
    boolean onCallback(String content, FramePackage info);
}
