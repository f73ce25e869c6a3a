package com.raltedex.activity;

public class MyOrderDetailActivity extends BaseActivity {
}
