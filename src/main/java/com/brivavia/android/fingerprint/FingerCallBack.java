package com.brivavia.android.fingerprint;

import com.brivavia.android.entity.FingerprintException;
import com.brivavia.android.function.FingerPrintData;

public interface FingerCallBack {
    void onSuccess(FingerPrintData fingerPrintData);

    void onFailed(FingerprintException e);
}
