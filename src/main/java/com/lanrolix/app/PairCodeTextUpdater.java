/*
 * Pair-code callback that writes the result into the activity's tvPairCode field, using the
 * "------" placeholder when the code is null.
 */
package com.lanrolix.app;

class PairCodeTextUpdater implements Activation.PairCodeCallback {
    final ProfileActivity activity;

    PairCodeTextUpdater(ProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(String code) {
        if (code != null) {
            this.activity.tvPairCode.setText(code);
        } else {
            this.activity.tvPairCode.setText("------");
        }
    }
}
