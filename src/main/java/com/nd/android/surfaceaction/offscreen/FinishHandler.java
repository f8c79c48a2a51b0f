/*
 * Finishes the activity it was built with on every message it handles, whatever the message's what
 * or content.
 */
package com.nd.android.surfaceaction.offscreen;

import android.os.Handler;
import android.os.Message;

final class FinishHandler extends Handler {
		private OneKeyOffScreenActivity activity;
		
		FinishHandler(OneKeyOffScreenActivity activity) {
			this.activity = activity;
		}   	    
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            this.activity.finish();
        }  
};
