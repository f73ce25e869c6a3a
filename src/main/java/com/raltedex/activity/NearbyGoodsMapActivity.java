package com.raltedex.activity;

public class NearbyGoodsMapActivity extends BaseActivity {
}
