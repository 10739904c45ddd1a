/*
 * Stand-in for the Pangolin (ByteDance / CSJ) ad network SDK, com.bytedance.sdk.openadsdk.
 * Only the members the project calls. Loads answer at once through the listeners with ads whose
 * views are plain Views; render, show and close run the callbacks. A slot id passed to
 * TTAdSdk.refuseSlotId makes every load for it fail.
 */
package com.bytedance.sdk.openadsdk;

public interface TTAdDislike {
    interface DislikeInteractionCallback {
        void onSelected(int position, String value);

        void onCancel();

        void onRefuse();
    }
}
