// SKELETON (signatures only)
package com.dormevex.activity;

public class SettingActivity extends BaseActivity {
}
