package com.raltedex.activity;

public class AddAddrActivity extends BaseActivity {
}
