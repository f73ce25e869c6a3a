package com.raltedex.activity;

public class HomeHeadURLActivity extends BaseActivity {
}
