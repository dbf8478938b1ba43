package com.obrinex.sdk.core;

import com.openmarket.softphone.PhoneCallListener;

/**
 * The softphone call listener under a Obrinex type.
 */
public interface ObrinexPhoneCallListener extends PhoneCallListener {
}
