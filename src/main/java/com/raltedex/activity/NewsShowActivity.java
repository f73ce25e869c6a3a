package com.raltedex.activity;

public class NewsShowActivity extends BaseActivity {
}
