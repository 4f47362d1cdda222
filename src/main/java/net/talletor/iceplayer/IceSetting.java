/*
 * Runs a settings screen that loads and saves the user's name, phone, root directory, license text
 * and three switches in the private "IcePlayer" preferences, and shows a license check result.
 * onCreate binds the views, fills them from preferences, sets a StrictMode policy and starts an
 * update check. The public View handlers post the form fields to license.php through a LicPoster,
 * each with a request code and a signal number. The poster's resultHandler later gets that signal
 * back, updates the license field and re-runs the check, which also runs whenever the window
 * regains focus.
 */
package net.talletor.iceplayer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class IceSetting extends Activity {

	/**
	 * Created once in onCreate and reused by saveSettings for every save.
	 */
	SharedPreferences.Editor editor;
	
	/**
	 * Request codes given to poster.post: LIC_APPLY by postHandler, LIC_AVAILABLE by avilHandler.
	 */
	public static int LIC_APPLY = 1;
	public static int LIC_QUERY = 2;
	public static int LIC_AVAILABLE = 13; 
	
	public static int VERSION = 107;
	public static int RELEASE = 1;
	public static int FIXED = 0;
	public static String DATECODE = "2020.07.10";
	
	String response =null;
	/**
	 * Holds the latest reply body read by LicPoster.resultHandler.
	 */
	String response2 = null;
	
	private TextView _release;
	private EditText _rootDir;
	private EditText _txtResult;
	private CheckBox _ckbFill;
	private CheckBox _ckbFast;
	private TextView _txtLic;
	private EditText _txtName;
	private EditText _txtPhone;
	private TextView _macText;
	private CheckBox _ckbAutoFull;
	private Button _btnPost;

	SharedPreferences pref;
	private IceLicense _iceLic;
	LicPoster poster;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // Hide the window title.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN); // Full screen
		
		setContentView(R.layout.ice_setting);
		pref = getSharedPreferences("IcePlayer",Activity.MODE_PRIVATE);
		editor = pref.edit();
		
		_macText = (TextView) findViewById(R.id.macInput);
		_ckbFill = (CheckBox) findViewById(R.id.ckbFill);
		_ckbAutoFull =  (CheckBox) findViewById(R.id.ckbAutoFull);
		_ckbFast =  (CheckBox) findViewById(R.id.ckbFast);
		_txtName = (EditText) findViewById(R.id.nameInput);
		_txtPhone = (EditText) findViewById(R.id.phoneInput);
		_txtLic = (TextView) findViewById(R.id.licInput);
		_rootDir = (EditText) findViewById(R.id.rootInput);
		_txtResult = (EditText) findViewById(R.id.xResult);
		_btnPost= (Button) findViewById(R.id.btnPost);
		_release =  (TextView) findViewById(R.id.verView);
		
		// The MAC shown here is used both when checking the license and in every request sent.
		_macText.setText(iceutil.getLocalMacAddressFromWifiInfo(this));
		
		_txtResult.setEnabled(false);
		_release.setText("版本号: " + getVersionName() + " 发行日期: " + DATECODE);
		
		// Must run before showResult, which reads the license text that loadSettings puts in
		// _txtLic.
		loadSettings();
		_iceLic = new IceLicense();
		// penaltyLog only logs disk and network access on this thread; nothing is blocked.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()  
                .detectDiskReads()  
                .detectDiskWrites()  
                .detectNetwork()   
                .penaltyLog()  
                .build());
		poster = new LicPoster(this);
		UpdateManager manager = new UpdateManager(this);
	    manager.checkUpdate();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Focus first arrives after onCreate, so this also gives the first result display.
		if (hasFocus)
			showResult();
	}
	
	private void showResult()
	{
		// The license is checked against the displayed MAC, and the outcome is then read back with
		// getResult.
		_iceLic.parseLic(_txtLic.getText().toString(), _macText.getText().toString(), this);
		// The field is enabled only while its text is set and then disabled again, so the user
		// can't edit it.
		_txtResult.setEnabled(true);
		_txtResult.setText(_iceLic.getResult());
		_txtResult.setEnabled(false);
	}
	
	
	/**
	 * Values are joined as typed, e.g. MAC "aa:bb", name "Li", phone "123" gives
	 * "&identify=LICENSE&mac=aa:bb&realname=Li&phone=123".
	 */
	private String getExtras(){

		String umac =_macText.getText().toString();
		String uname =_txtName.getText().toString();
		String uphone =_txtPhone.getText().toString();

		String extra = "&identify=LICENSE";
		extra += "&mac="+umac;
		extra += "&realname="+uname;
		extra += "&phone="+uphone;
		return extra;
	}
	
	
	public void postHandler(View src)
	{
		// Stays disabled until a reply comes. resultHandler enables it again only when the apply
		// fails.
		_btnPost.setEnabled(false);
		poster.post("license.php",LIC_APPLY,getExtras(),IcePoster.SIGNAL);
	}
	
	public void avilHandler(View src)
	{
		poster.post("license.php",LIC_AVAILABLE,getExtras(),292);
	}
	
	public void saveHandler(View src)
	{
		saveSettings();
		Toast.makeText(getBaseContext(), "保存成功", Toast.LENGTH_SHORT).show();
	}
	
	public void verifyHandler(View src)
	{
		showResult();
	}
	
	public void rootHandler(View src)
	{
		// The field changes only if "CurrentDir" is stored, and the value is not saved until
		// saveHandler runs.
		String curdir = pref.getString("CurrentDir",null);
		if (curdir != null)
			_rootDir.setText(curdir);
	}
	
	public void checkHandler(View src)
	{
		if(!GetPostUtil.isNetworkAvailable(this)){
			Toast.makeText(getBaseContext(), "请先联网后再进行操作！", Toast.LENGTH_SHORT).show();
			return;
		}
		
		UpdateManager manager = new UpdateManager(this);
	    manager.checkUpdate();
	}
	
	private void loadSettings(){
		
		_txtName.setText(pref.getString("RealName", ""));
		_txtPhone.setText(pref.getString("UserPhone",""));
		_rootDir.setText(pref.getString("RootDir", ""));
		_txtLic.setText(pref.getString("License", "==尚无可用许可！=="));
		_ckbFill.setChecked(pref.getBoolean("ScreenFill",false));
		_ckbAutoFull.setChecked(pref.getBoolean("AutoFull",false));
		_ckbFast.setChecked(pref.getBoolean("FastForward",false));
	}

	private void saveSettings(){
		
		editor.putString("RealName",_txtName.getText().toString());
		editor.putString("UserPhone",_txtPhone.getText().toString());
		editor.putString("RootDir",_rootDir.getText().toString());
		editor.putString("License",_txtLic.getText().toString());
		editor.putBoolean("ScreenFill",_ckbFill.isChecked());
		editor.putBoolean("AutoFull",_ckbAutoFull.isChecked());
		editor.putBoolean("FastForward",_ckbFast.isChecked());
		
		// commit writes at once and blocks, so the toast that follows comes after a finished
		// write.
		editor.commit();
	}
	
	private class LicPoster extends IcePoster{

		public LicPoster(Context context) {
			super(context);
		}
		@Override
		protected void resultHandler(int signal){

			// SIGNAL and 292 must match the codes passed to poster.post in postHandler and
			// avilHandler.
			if(signal == SIGNAL)
			{
				response2 = this.getBackData();
				
				// Success means "success=yes" appears anywhere in the reply. Otherwise the button
				// is enabled again so the user can retry.
				if (response2 != null && response2.indexOf("success=yes")!=-1)
				{
					Toast.makeText(getBaseContext(), "申请提交成功", Toast.LENGTH_SHORT).show();
					_txtLic.setText("提交成功！");
				}else{
					_btnPost.setEnabled(true);
				}
				
			}else if(signal == 292){
				response2 = this.getBackData();
				// A null reply shows no toast at all.
				if (response2 != null)
				{
					int pos = response2.indexOf("license=");
					if(pos!=-1){
						// E.g. "a=1&license=XYZ&b=2" gives substring "license=XYZ&b=2", first
						// piece "license=XYZ", value "XYZ".
						String []strs = response2.substring(pos).split("&"); 
						String lic = strs[0].split("=")[1];
						
						_txtLic.setText(lic);
						// The new license is checked at once, so the result field matches it.
						showResult();
						Toast.makeText(getBaseContext(), "恭喜你！查询到可用许可", Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(getBaseContext(), "抱歉，没查到可用许可！", Toast.LENGTH_SHORT).show();
					}
				}

			}
			
		}
		
		
	}
	
	/**
	 * Returns "" when the package lookup fails, so the version label then shows no version.
	 */
	private String getVersionName()
	{
		String version="";
		try{
			PackageManager packageManager = getPackageManager();
			PackageInfo packInfo =  packageManager.getPackageInfo(getPackageName(), 0);

			version = packInfo.versionName;
		}
		catch(Exception x){
			x.printStackTrace();
		}
		
		return version;
	}
}
