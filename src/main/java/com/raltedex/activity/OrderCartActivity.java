package com.raltedex.activity;

public class OrderCartActivity extends BaseActivity {
}
