package com.raltedex.activity;

public class CityListActivity extends BaseActivity {
}
