package com.vellano.example.wxapi;

import com.vellano.account.login.sso.BaseWXEntryActivity;

/**
 * WeChat starts the host's own .wxapi.WXEntryActivity with its answer; the SDK handles it.
 */
public class WXEntryActivity extends BaseWXEntryActivity {
}
