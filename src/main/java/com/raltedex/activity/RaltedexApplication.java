/*
 * Holds state every screen shares for the life of the process: a Properties config filled from
 * string and integer resources in onCreate, the site SysConfig, the cart, a news list, the user's
 * id, name and password, the current city and catalog, about and advert texts, and the flags and
 * file of an update. Fields with initializers exist from construction, but config exists only once
 * onCreate has run, so getConfig and getSystem_url need onCreate first. The config's anonymous
 * Properties subclass turns server_url into host plus api at each read.
 */
package com.raltedex.activity;

import android.app.Application;

import com.raltedex.entity.CartList;
import com.raltedex.entity.FHashMap;
import com.raltedex.entity.SysConfig;
import com.raltedex.tuan.suizhoutg.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * 全局变量: the settings, the site config, the user, the cart and the update state that every
 * screen shares.
 */
public class RaltedexApplication extends Application {
	/**
	 * Null until onCreate assigns it; getSystem_url called earlier throws NullPointerException.
	 */
	private Properties config;
	private SysConfig sysCfg = new SysConfig();
	private CartList cartList = new CartList();
	private List<FHashMap> raltedexNewsList = new ArrayList<FHashMap>();
	/**
	 * Stays 0, and name and password stay empty, until setUserInfo, which sets all three together.
	 */
	private int user_id = 0;
	private String user_name = "";
	private String user_pwd = "";
	private int curCityId;
	private int curCatalogId;
	private String aboutInfo = "";
	private String raltedexAboutInfo = "";
	private String raltedexAdv = "";
	private boolean verify = false;
	private boolean needUpdate = false;
	private boolean updateTip = false;
	private String updateFile;
	private int updateFileSize;

	@Override
	public void onCreate() {
		super.onCreate();
		// server_url is made from host and api whenever it is read, so a new host or api holds.
		config = new Properties() {
			// Properties is Serializable, so the anonymous subclass declares its own
			// serialVersionUID.
			private static final long serialVersionUID = 1L;

			@Override
			public String getProperty(String key) {
				if ("server_url".equals(key)) {
					return super.getProperty("host") + super.getProperty("api");
				}
				return super.getProperty(key);
			}
		};
		config.put("host", getString(R.string.host));
		config.put("api", getString(R.string.api));
		config.put("domain", getString(R.string.domain));
		config.put("system_id", getString(R.string.system_id));
		config.put("dev_type", getString(R.string.dev_type));
		config.put("soft_type", getString(R.string.soft_type));
		config.put("user_version", getString(R.string.user_version));
		// Stored as a String because Properties.getProperty returns null for a value that is not a
		// String.
		config.put("system_version", String.valueOf(getResources().getInteger(R.integer.version_code)));
	}

	public Properties getConfig() {
		return config;
	}

	/**
	 * The vendor's version server.
	 */
	public String getSystem_url() {
		// Uses host alone, not api, read at call time.
		return config.getProperty("host") + "/system";
	}

	public SysConfig getSysCfg() {
		return sysCfg;
	}

	public CartList getCartList() {
		return cartList;
	}

	public List<FHashMap> getRaltedexNewsList() {
		return raltedexNewsList;
	}

	public void setUserInfo(int user_id, String user_name, String user_pwd) {
		this.user_id = user_id;
		this.user_name = user_name;
		this.user_pwd = user_pwd;
	}

	public int getUser_id() {
		return user_id;
	}

	public String getUser_name() {
		return user_name;
	}

	public String getUser_pwd() {
		return user_pwd;
	}

	public int getCurCityId() {
		return curCityId;
	}

	public void setCurCityId(int curCityId) {
		this.curCityId = curCityId;
	}

	public int getCurCatalogId() {
		return curCatalogId;
	}

	public void setCurCatalogId(int curCatalogId) {
		this.curCatalogId = curCatalogId;
	}

	public String getAboutInfo() {
		return aboutInfo;
	}

	public void setAboutInfo(String aboutInfo) {
		this.aboutInfo = aboutInfo;
	}

	public String getRaltedexAboutInfo() {
		return raltedexAboutInfo;
	}

	public void setRaltedexAboutInfo(String raltedexAboutInfo) {
		this.raltedexAboutInfo = raltedexAboutInfo;
	}

	public String getRaltedexAdv() {
		return raltedexAdv;
	}

	public void setRaltedexAdv(String raltedexAdv) {
		this.raltedexAdv = raltedexAdv;
	}

	public boolean isVerify() {
		return verify;
	}

	public void setVerify(boolean verify) {
		this.verify = verify;
	}

	public boolean isNeedUpdate() {
		return needUpdate;
	}

	public void setNeedUpdate(boolean needUpdate) {
		this.needUpdate = needUpdate;
	}

	public boolean isUpdateTip() {
		return updateTip;
	}

	public void setUpdateTip(boolean updateTip) {
		this.updateTip = updateTip;
	}

	public String getUpdateFile() {
		return updateFile;
	}

	public void setUpdateFile(String updateFile) {
		this.updateFile = updateFile;
	}

	public int getUpdateFileSize() {
		return updateFileSize;
	}

	public void setUpdateFileSize(int updateFileSize) {
		this.updateFileSize = updateFileSize;
	}
}
