/*
 * A Runnable that hands its stored action to one of four MyThreadUtilsKt dispatchers chosen by
 * mode: 0 uses runOnIo, 1 uses runOnIoNow, 2 uses runOnUiNow and any other value uses runOnUi.
 */
package com.oplus.scanengine.common.utils;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ThreadUtilsTask implements Runnable {
    public final Function0<Unit> action;

    /**
     * Every branch stores the action the same way, so only mode changes behaviour, and mode is
     * fixed at construction.
     */
    public ThreadUtilsTask(Function0<Unit> action, int mode) {
        this.mode = mode;

        if(mode == 0){
            this.action = action;
            return;
        }
        if(mode == 1){
           this.action = action;
            return;
        }

        this.action = action;
    }



    @Override
    public void run() {
        switch (mode) {
            case 0:
                MyThreadUtilsKt.runOnIo(action);
                break;
            case 1:
                MyThreadUtilsKt.runOnIoNow(action);
                break;
            case 2:
                MyThreadUtilsKt.runOnUiNow(action);
                break;
            default:
                MyThreadUtilsKt.runOnUi(action);
                break;
        }
    }
    public final int mode;




}
