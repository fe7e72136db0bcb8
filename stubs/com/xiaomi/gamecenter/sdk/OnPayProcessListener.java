// Stand-in for the Xiaomi game-center SDK's payment callback (see MiCommplatform.miUniPay).
package com.xiaomi.gamecenter.sdk;

public interface OnPayProcessListener {
    void finishPayProcess(int code);
}
