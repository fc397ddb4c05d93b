/*
 * Hosts a web front end, served from a configurable server, inside a WebView and bridges it to
 * native features. On start it reads the saved server address and any stack trace left by its
 * crash handler from the "Setting" preferences. A saved trace is shown and posted to the server's
 * log page. With no address, a dialog asks for one, typed or scanned from a QR code, and checks it
 * against the server's code page. Otherwise the login page loads, and the page calls back through
 * the object registered as "Client" to take photos, scan codes, play sounds or reopen settings. A
 * timer and onResume both run a version check whose progress is tracked in update_state, leading
 * to download, signature check and install of a new package.
 */
package zy.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

@SuppressLint({"JavascriptInterface","SetJavaScriptEnabled","SdCardPath"})
public class MainActivity extends Activity {
    // Request codes route results in onActivityResult. A scan launched from the page uses the same
    // code as the settings dialog, so it reuses whichever callback that dialog last stored, or
    // none.
    private static final int QR_CODE_SCAN_ACTIVITY_RC = 1; //二维码扫描请求码
    private static final int GO_OUT_SIGN_RC = 2; //外出签到请求码
	// Created only in showWebView, so it stays null while the error or address dialog is the only
	// thing shown.
	private WebView webview;
	private ImageView loadimg;
	private String serverAddress; //服务器地址
	private SharedPreferences settingSP;
	// Assigned only in showWebView; call() plays through it.
	private GameSound gs;
	// 0 before any page has started, 1 while a page loads, 2 once it has finished; onKeyDown
	// chooses its back-key behaviour from this value.
	private int webview_State;
	// Time of the last back press or exit() call that showed the hint; both paths share it, so a
	// press and a page exit call within 1500 ms count as a double press.
	private long exitTimeMillis;
	//程序加载()********************************************************************
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
        // Only showWebView calls setContentView, so the error and address branches show a dialog
        // over an activity with no layout.
        myInit();
    }
    private void myInit() {
    	//加载设置
    	settingSP=getSharedPreferences("Setting",Context.MODE_PRIVATE);
    	// Null when no address was ever saved; that null selects the address dialog below and
    	// makes its cancel button end the app.
    	serverAddress=settingSP.getString("ServerAddress",null);
    	//程序异常退出时保存错误信息，下次启动时发送
    	final Thread.UncaughtExceptionHandler defaultHandler=Thread.getDefaultUncaughtExceptionHandler();
    	// Replaces the process-wide handler so the trace is persisted under "Error" before
    	// delegating; commit writes synchronously, so the value is stored before the previous
    	// handler, normally the one that ends the process, runs.
    	Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override public void uncaughtException(Thread thread, Throwable ex) {
				settingSP.edit().putString("Error", Log.getStackTraceString(ex)).commit();
				if(defaultHandler!=null) defaultHandler.uncaughtException(thread, ex);
			}
		});
    	//如果上次程序异常退出，发送错误信息给服务器
    	String errorInfo=settingSP.getString("Error", null);
    	// A pending trace takes precedence; the other two branches run only when none is stored.
    	if(errorInfo!=null) { openErrorDialog(errorInfo); }
    	else if(serverAddress==null) { serverSetting_show(); }
    	else { showWebView(); }
	}
    //程序出错提示对话框
    public void openErrorDialog(String errorInfo) {
    	AlertDialog.Builder dialog=new AlertDialog.Builder(this);
    	dialog.setTitle("错误信息").setMessage(errorInfo).setIcon(android.R.drawable.ic_dialog_info).setPositiveButton("确定",new DialogInterface.OnClickListener() {
			@SuppressLint("NewApi")
			@Override public void onClick(DialogInterface dialog, int which) {
				// Sending needs a known address, but the stored trace is removed below in either
				// case, so each trace is shown only once.
				if(serverAddress!=null) {
					// Posts the trace as the single form field "msg" supplied by getParams. Only
					// the construction appears here; no send method is invoked on the object.
					new HttpUtils("http://"+serverAddress+"/Mobile/Log.aspx") {
						@Override protected void OnSuccess(String data) {
        					// Looper.prepare gives the callback's thread a message queue, which
        					// Toast needs; Looper.loop then keeps that thread processing messages.
        					Looper.prepare();
        					//重新保存服务器地址
	    		    	    SharedPreferences settingSP = getSharedPreferences("Setting", Context.MODE_PRIVATE);
	    		    	    SharedPreferences.Editor editSP = settingSP.edit();
	    					editSP.putString("ServerAddress", serverAddress);
	    					editSP.commit();
	    					//提示成功信息
	    					Toast.makeText(MainActivity.this, "已发送错误信息!", Toast.LENGTH_LONG).show();
	    					//重新开启程序
	    					Intent intent = getIntent();
	    					// Restarting with the same intent reruns myInit, which now finds no
	    					// "Error" entry and goes on to the page or the address dialog.
	    					finish();
	    					startActivity(intent);
        					Looper.loop();
        				}
            			// Only the status code is reported; the response body is ignored.
            			@Override protected void OnFault(String data, int errorCode) {
        					Looper.prepare();
        					Toast.makeText(MainActivity.this, "HTTP请求错误："+errorCode, Toast.LENGTH_LONG).show();
        					Looper.loop();
            			}
            			@Override protected void OnCatchException(Exception e) {
            				throw new RuntimeException("发送请求处理异常", e);
            			}
            			@Override protected Map<String, String> getParams() {
        					Map<String, String> params =new HashMap<String, String>();
        					params.put("msg", errorInfo);
    						return params;
        				}
        			};
            		dialog.dismiss();
		    	}
		    	//清空程序异常信息
		    	SharedPreferences.Editor editSP = settingSP.edit();
				// Removal happens as soon as OK is clicked, before the request has any result, so
				// a failed send does not bring the dialog back on the next launch.
				editSP.remove("Error");
				editSP.commit();
            	dialog.dismiss();
            }
        }).show();
    }    
    //设置服务器地址对话框***********************************************************
    @SuppressLint("HandlerLeak")
	Handler serverSetting_handler=new Handler() {
    	@Override
		public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		serverSetting_show();
    	}
    };
    public void serverSetting_show() {
    	//创建文本框(输入服务器地址)
    	final EditText editText=new EditText(this);
    	// Prefilled with the current address so the user can edit it instead of retyping it.
    	editText.setText(serverAddress);
    	// Weights of 2000 for the text field against 1 for the button split any spare width
    	// 2000:1, so the field takes almost all of the row.
    	editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,2000f));
    	//创建线性布局
    	final LinearLayout layout=new LinearLayout(this);
    	layout.addView(editText);
    	layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
    	layout.setOrientation(LinearLayout.HORIZONTAL);
    	//创建按钮(扫描二维码获取地址)
    	Button btnScan=new Button(this);
    	btnScan.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,1f));
    	btnScan.setText("扫描");
    	btnScan.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				setQRCodeScanActivityCallback(new QRCodeScanActivityCallback() {
					@Override public void onInvoke(int requestCode, int resultCode, Intent data) {
						String text=(String)data.getExtras().get("text");
						if(text.startsWith("http://") && text.indexOf("/resource/")>0) {
							editText.setText(text.substring("http://".length(),text.indexOf("/resource/")));
						} else {
							editText.setText("");
							Toast.makeText(MainActivity.this, "错误二维码", Toast.LENGTH_LONG).show();
						}
					}
				});
				Intent intent=new Intent();
				intent.setClass(MainActivity.this, QRCodeScanActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, QR_CODE_SCAN_ACTIVITY_RC);
			}
		});
    	layout.addView(btnScan);
    	//创建对话框
    	AlertDialog.Builder dialog=new AlertDialog.Builder(this);
    	dialog.setTitle("服务器地址").setIcon(R.drawable.ic_launcher).setView(layout).setPositiveButton("确定",new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				// The field is overwritten before validation, so a rejected address stays in
				// memory, where the cancel button's null check sees it, though it is saved to
				// preferences only on success.
				serverAddress=editText.getText().toString();
				// The code page must reply with exactly the fixed token compared below. Any other
				// body, or an HTTP fault, goes to alertHttpError, which reopens this dialog.
				new HttpUtils("http://"+serverAddress+"/Mobile/Code.aspx") {
					@Override protected void OnSuccess(String data) {
						if("346426827840749400".equals(data)) {
							Looper.prepare();
							//保存服务器地址
	    		    	    SharedPreferences settingSP = getSharedPreferences("Setting", Context.MODE_PRIVATE);
	    		    	    SharedPreferences.Editor editSP = settingSP.edit();
	    					editSP.putString("ServerAddress", serverAddress);
	    					editSP.commit();
	    					//重新开启程序
	    					Intent intent = getIntent();
	    					// Restarting lets myInit read the newly saved address and load the
	    					// page.
	    					finish();
	    					startActivity(intent);
        					Looper.loop();
        				} else {
        					Looper.prepare();
        					alertHttpError(data,0);
        					Looper.loop();
        				}
					}
					@Override protected void OnFault(String data, int errorCode) {
						Looper.prepare();
						alertHttpError(data,errorCode);
						Looper.loop();
					}
					@Override protected void OnCatchException(Exception e) {
						throw new RuntimeException("发送请求处理异常", e);
					}
				};
                dialog.dismiss();
            }
        }).setNegativeButton("取消",new DialogInterface.OnClickListener() {
        	@Override public void onClick(DialogInterface dialog, int which) {
        		// With no address yet there is no page to load, so cancelling ends the app instead
        		// of leaving it blank.
        		if(serverAddress==null) {
        			finish();
        		} else {
        			dialog.dismiss();
        		}
        	}
        }).show();
    }
    // data and errorCode are not shown; every failure gives the same message, and OK reopens the
    // address dialog, looping until a valid address is entered or the dialog is cancelled.
    public void alertHttpError(String data, int errorCode) {
    	//填写的服务器地址不正确
    	AlertDialog.Builder dialog=new AlertDialog.Builder(this);
    	dialog.setMessage("填写的服务器地址不正确").setPositiveButton("确定",new DialogInterface.OnClickListener() {
        	@Override public void onClick(DialogInterface dialog, int which) {
        		dialog.dismiss();
        		serverSetting_show();
	    	}
	    }).show();
    }
    //加载网页视图
	public void showWebView() {
    	//获取声音对象
    	gs=new GameSound(this);
    	//设置显示页面
        setContentView(R.layout.main);
        //加载页面
        webview=findViewById(R.id.webview);
        //设置Web视图
        WebSettings setting=webview.getSettings();
        // JavaScript must be on both for the page itself and for the "Client" bridge.
        setting.setJavaScriptEnabled(true);
        setting.setUseWideViewPort(true);
        //缓存
   		setting.setDomStorageEnabled(true);
   		setting.setDatabaseEnabled(true);
   		// Database storage is kept in the app's cache directory.
   		setting.setDatabasePath(getApplicationContext().getCacheDir().getAbsolutePath());
        webview.setWebViewClient(new WebViewClient() {
            @Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	// Loads every link in this same view, so navigation stays inside the app.
            	webview.loadUrl(url);
                return false;
            }
            @Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Marks loading so the back key falls back to the double-press exit until the page
				// is ready.
				webview_State=1;
				super.onPageStarted(view, url, favicon);  
			}
            @Override 
			public void onPageFinished(WebView view, String url) { 
				// From here the back key is handed to the page's Client.onBack.
				webview_State=2;
                super.onPageFinished(view, url); 
            }
        });
        webview.setWebChromeClient(new WebChromeClient(){
        	@Override
        	public void onRequestFocus(WebView view) {
        		super.onRequestFocus(view);  
        		view.requestFocus();  
        	}
        });
        // Clears memory and disk cache each time the page view is built, so every start fetches
        // the pages fresh.
        webview.clearCache(true);
        webview.setHorizontalScrollBarEnabled(false);//水平不显示滚动条
        webview.setVerticalScrollBarEnabled(false); //垂直不显示滚动条     
		//添加JS注入类
		webview.addJavascriptInterface(new JavaScripdtInvokeFace(), "Client"); 
		//直接加载首页
		webview.loadUrl("http://"+serverAddress+"/Mobile/Login.aspx?al=1");
		//启动更新计时器
		update_startTimer();
    }
    //程序销毁()********************************************************************
	@Override
    protected void onDestroy() {
        // Detaching the client before destroy stops callbacks from arriving on a destroyed view;
        // nulling the field marks the view as gone.
        if (webview != null) {
        	webview.setWebViewClient(null);
        	webview.removeAllViews();
        	webview.destroy();
        	webview = null;
        	}
        //停止更新计时器
        update_stopTimer();
        super.onDestroy();
    }
    @Override
    protected void onStart() {
    	super.onStart();
    }
    @Override
    protected void onResume() {
    	super.onResume();
    	//检查更新
    	update_checkUpdate(false);
    }
    //JS注入供JavaScript调用
	public class JavaScripdtInvokeFace {
		//调用相机拍照
		@JavascriptInterface public void setImagePreview() {
			try {
				// Without an output URI the camera returns only a thumbnail Bitmap in the "data"
				// extra, which onActivityResult handles under GO_OUT_SIGN_RC.
				Intent intent =new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				startActivityForResult(intent, GO_OUT_SIGN_RC);
			} catch (Exception e) {
				// The error text is spliced into a quoted JavaScript string and logged to the page
				// console.
				webview.loadUrl("javascript:(function(){console.log('" + e.getMessage() + "');})()");
			}
		}
		//双击安卓返回键退出程序
		@JavascriptInterface public void exit() {
			// The first call shows a hint, and a second call within 1500 ms finishes: calls at 0
			// and 1200 ms exit, while calls at 0 and 2000 ms show the hint twice.
			long currentTime=System.currentTimeMillis();
			if((currentTime-exitTimeMillis)>1500) {
				exitTimeMillis=System.currentTimeMillis();
				Toast.makeText(MainActivity.this,"再按一次推出程序",1000).show();
			} else {
				finish();
			}
		}
		@JavascriptInterface public void open(String name) {
			// Unknown names fall through to default and do nothing.
			switch (name) {
				case "QRCodeScan":
					//打开扫描二维码页面
					Intent intent=new Intent();
					intent.setClass(MainActivity.this, QRCodeScanActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityForResult(intent, QR_CODE_SCAN_ACTIVITY_RC);
					break;
				case "CheckUpdate":
					// Passing true makes the check report "already the newest" to the user as
					// well.
					update_checkUpdate(true);
					break;
				case "ServerSetting": //修改服务器地址
					// The dialog must be built on the UI thread, so the request is posted through
					// the handler; the what value is not read.
					Message msg=new Message();
		    		msg.what=1;
		    		serverSetting_handler.sendMessage(msg);
					break;
				default:
					break;
			}
		}
		//提示文字并播放对应声音
		@JavascriptInterface public void call(String str) {
			MainActivity.this.call(str);
		}
	}
	//接口:扫描二维码页面回调接口
	public interface QRCodeScanActivityCallback { 
		void onInvoke(int requestCode, int resultCode, Intent data);
	}
	// Holds a single callback, set by the settings dialog's scan button and never cleared, so
	// later scans reuse it.
	private QRCodeScanActivityCallback _QRCodeScanActivityCallback; 	
	public void setQRCodeScanActivityCallback(QRCodeScanActivityCallback value) { 
		_QRCodeScanActivityCallback = value; 
	} 
	//提示文字并播放对应声音
	public void call(String str) {  
		Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT).show();
		gs.play(str);   
	} 
	@SuppressLint("SdCardPath")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case QR_CODE_SCAN_ACTIVITY_RC:
				// Cancelled scans are ignored.
				if(resultCode == RESULT_OK && _QRCodeScanActivityCallback != null) {
					_QRCodeScanActivityCallback.onInvoke(requestCode, resultCode, data);
				}
				break;
			case GO_OUT_SIGN_RC:
				// The file name below only appears in a toast and nothing is written to storage,
				// yet mounted external storage still gates sending the photo. The hh pattern gives
				// a 12-hour hour.
				if (resultCode == Activity.RESULT_OK) {
					String data64=null;
					try {
						if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
							String filename=DateFormat.format("yyyyMMdd_hhmmss",Calendar.getInstance(Locale.CHINA))+".jpeg";
							Toast.makeText(MainActivity.this,filename, Toast.LENGTH_LONG).show();
							Bundle bundle=data.getExtras();
							Bitmap bmp=(Bitmap)bundle.get("data");
							//将图片压缩到流中  
							ByteArrayOutputStream bos = null;
							try {
							     bos = new ByteArrayOutputStream();
							     // JPEG at quality 100; NO_WRAP keeps the Base64 text on one line,
							     // because a line break would end the JavaScript string literal.
							     bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
							     bos.flush();
							     bos.close();
							     byte[] bt = bos.toByteArray();
							     data64 = Base64.encodeToString(bt, Base64.NO_WRAP);
							} catch (FileNotFoundException e) {
							     e.printStackTrace();
							} finally {
							     try {
							         bos.flush();
							         bos.close();
							     } catch (IOException e) {
							         e.printStackTrace();
							     }
							}
							//将图片回传给页面
					    	try {
								// The page must define onSaveCallback; it receives a JPEG data
								// URL.
								webview.loadUrl("javascript:onSaveCallback(\"data:image/jpeg;base64,"+data64+"\")");
							} catch (Exception e) {
								Log.e("error", e.getMessage());
							}
						} else {
							Log.i("TestFile", "SD card is not avaiable/writeable right now.");
						}
					} catch (Exception e) { 
						webview.loadUrl("javascript:(function(){console.log('" + e.getMessage() + "');})()");
					}
				}
				break;
			default:
				break;
		}
	} 
	//返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {   
	    if (keyCode == KeyEvent.KEYCODE_BACK) {  
	    	// Before a page has finished, back uses the same double-press exit as the exit bridge
	    	// method; once the page is loaded, the page's own Client.onBack handles it.
	    	switch(webview_State) {
	    		case 0: //无视图
	    		case 1: //正在加载视图
	        	    long currentTime=System.currentTimeMillis();
	        	    if((currentTime-exitTimeMillis)>1500) {
	        	    	exitTimeMillis=System.currentTimeMillis();
	        	    	Toast.makeText(MainActivity.this,"再按一次推出程序",1000).show();
	        	    } else {
	        		    finish();
	        	    }
	        	    return false;
	    		case 2: //视图加载完成
	    			//JS 处理后退
	    			webview.loadUrl("javascript:(function(){ Client.onBack(); })();");
	    			return false;
	    		default: 
	    			return super.onKeyDown(keyCode, event);
	    	}
	    }      
	    return super.onKeyDown(keyCode, event); 
	} 
	//结束程序
	@Override
	public void finish() {
		super.finish();
	}	
	@Override
	protected void onPause() {
		super.onPause();
	}
	/*程序更新*********************************************************************/
	public enum UpdateState { none, check, ask, download, install } //更新状态枚举
	private UpdateState update_state=UpdateState.none; //更新状态
	private Timer timer; //更新计时器
	//更新检查版本
	private void update_checkUpdate(final boolean isShowMessage) { //更新检查
		// A check starts only from idle, so the timer, onResume and the page cannot run two at
		// once; each outcome path sets the state back to none.
		if(serverAddress!=null && update_state==UpdateState.none) {
			update_state=UpdateState.check;
			final String currentVersion=MainActivity.this.getVersion();  //当前版本
			new HttpUtils("http://"+serverAddress+"/Mobile/Version.aspx") {
    			@Override protected void OnSuccess(final String targetVersion) { //HTTP接收
    				// Posting through a handler created on the UI thread runs the toasts and state
    				// changes there.
    				update_checkVersionHandler.post(new Runnable() {
						@Override public void run() {
							// Equal strings need no update. Otherwise the major parts, then the
							// minor parts, are compared as integers: current "1.2.5" against "1.3"
							// offers the update, while "2.0" against "1.9" reports the newest.
							if(targetVersion!=null && !getVersion().equals(targetVersion)) {
								String[] arrCurrentVersion=currentVersion.split("\\.");
								String[] arrTargetVersion=targetVersion.split("\\.");	
								if(Integer.parseInt(arrCurrentVersion[0])<Integer.parseInt(arrTargetVersion[0])) {
									// The state stays at check until the dialog sets it to ask.
									update_showUpdateDialogHandler.sendMessage(new Message());
								} else if(Integer.parseInt(arrCurrentVersion[0])==Integer.parseInt(arrTargetVersion[0]) && Integer.parseInt(arrCurrentVersion[1])<Integer.parseInt(arrTargetVersion[1])) {
									update_showUpdateDialogHandler.sendMessage(new Message());
								} else {
									if(isShowMessage) Toast.makeText(MainActivity.this, "已经是最新版本", Toast.LENGTH_SHORT).show();
									update_state=UpdateState.none;
								}
		
							} else {
								if(isShowMessage) Toast.makeText(MainActivity.this, "已经是最新版本", Toast.LENGTH_SHORT).show();
								update_state=UpdateState.none;
							}
						}
					});
    			}
    			@Override protected void OnFault(String data,final int errorCode) { //HTTP失败
    				update_checkVersionHandler.post(new Runnable() {
    					@Override public void run() {
    						Toast.makeText(MainActivity.this, "检查版本异常："+errorCode, Toast.LENGTH_SHORT).show();
    						update_state=UpdateState.none;
    					}
    				});
    			}
    			@Override protected void OnCatchException(final Exception e) { //HTTP处理异常
    				update_checkVersionHandler.post(new Runnable() {
    					@Override public void run() {
    						Toast.makeText(MainActivity.this, "检查版本异常："+e.getMessage(), Toast.LENGTH_SHORT).show();
    						update_state=UpdateState.none;
    					}
    				});
    			}
			};
		}
	}
	// Has no handleMessage; it is used only for post, to reach the UI thread.
	private Handler update_checkVersionHandler=new Handler() { };
    //异步Handler
	private Handler update_showUpdateDialogHandler=new Handler() {
    	// Lets the background check open the dialog on the UI thread.
    	@Override public void handleMessage(Message msg) { super.handleMessage(msg); update_showUpdateDialog(); }
    };
    private Handler update_installHandler=new Handler() {
    	@Override
		public void handleMessage(Message msg) { super.handleMessage(msg); update_install(); }
    };
	private void update_showUpdateDialog() { //显示更新对话框
		update_state=UpdateState.ask;
		AlertDialog.Builder builer = new AlertDialog.Builder(this);
		builer.setTitle("版本升级");
		builer.setMessage("检测到有新版本，是否现在更新?");
		//确定
		builer.setPositiveButton("确定", new  DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				update_download();				
			}
		});
		//取消
		builer.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {			 
				dialog.dismiss();				
			}
		});
		AlertDialog dialog = builer.create();
		// Outside taps do not close the dialog; the dismiss listener returns the state to none
		// whenever it does close.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override public void onDismiss(DialogInterface dialog) {
				update_state=UpdateState.none;
			}
		});
		dialog.show();
	}
	public void update_download() { //开始下载
		update_state=UpdateState.download;
		// The package is written to the root of external storage, so the download needs it
		// mounted.
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(MainActivity.this, "SD卡不可用，请插入SD卡", Toast.LENGTH_SHORT).show();
			update_state=UpdateState.none;
		} else {
			final ProgressDialog update_bar = new ProgressDialog(this);
			update_bar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			update_bar.setCanceledOnTouchOutside(false);
			update_bar.setTitle("正在更新");
			update_bar.setProgress(0);
			update_bar.show();
			// Network and file I/O run on their own thread; results return to the UI thread
			// through update_installHandler.
			new Thread() {
				@Override
				public void run() {
					HttpClient client=new DefaultHttpClient();   //创建httpClient对象
					HttpGet get=new HttpGet("http://"+serverAddress+"/resource/mobile/zymobile.apk");  //创建get请求
					try {
						HttpResponse response=client.execute(get);  //执行get请求，获取响应对象
						HttpEntity entity=response.getEntity();  //获取响应体对象
						// The content length sets the bar's maximum, so progress counts raw bytes.
						int length=(int)entity.getContentLength();
						update_bar.setMax(length);
						//开始下载
						InputStream is=entity.getContent();
						FileOutputStream fileOutputStream=null;
						if(is!=null) {
							File file=new File(Environment.getExternalStorageDirectory(),"zymobile.apk");
							fileOutputStream=new FileOutputStream(file);
							// Reads in 1000-byte chunks, adding each count to the progress: a
							// 2500-byte file shows 1000, 2000, then 2500.
							byte[] buf=new byte[1000];
							int ch=-1;
							int process=0;
							//记录开始时间
							Date beforeDate=new Date();
							while((ch=is.read(buf))!=-1) {
								fileOutputStream.write(buf, 0, ch);
								process+=ch;
								update_bar.setProgress(process);
							}
							//校正显示时间
							Date afterDate=new Date();
							long time=afterDate.getTime()-beforeDate.getTime();
							// Keeps the bar visible for at least 3 s: a download taking 1200 ms is
							// followed by an 1800 ms sleep.
							if(time<3000) {
								try {
									Thread.sleep(3000-time);
								} catch (InterruptedException e) { 
									update_state=UpdateState.none;
									throw new RuntimeException(e); 
								}
							}
						}
						fileOutputStream.flush();
						if(fileOutputStream!=null) fileOutputStream.close();
						// post and sendMessage with no delay go onto the same handler queue in
						// order, so the bar is closed before update_install runs.
						update_installHandler.post(new Runnable() {
							@Override public void run() { update_bar.cancel(); }
						});
						update_installHandler.sendMessage(new Message());
					} catch(final ClientProtocolException e) {
						update_state=UpdateState.none;
						update_installHandler.post(new Runnable() {
							@Override public void run() { update_bar.cancel(); Toast.makeText(MainActivity.this, "下载异常："+e.getMessage(), Toast.LENGTH_SHORT).show(); }
						});
					} catch(final IOException e) {
						update_state=UpdateState.none;
						update_installHandler.post(new Runnable() {
							@Override public void run() { update_bar.cancel(); Toast.makeText(MainActivity.this, "下载异常："+e.getMessage(), Toast.LENGTH_SHORT).show(); }
						});
					}
					// Releases the client's connections after success or either caught exception.
					client.getConnectionManager().shutdown();
				}
			}.start();
		}
	}
	private void update_install() { //安装新版本
		// Before the installer starts, the downloaded file must match this app's package and
		// signatures; on a mismatch only a toast is shown.
		update_state=UpdateState.none;
		Intent intent =new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		File file=new File(Environment.getExternalStorageDirectory(),"zymobile.apk");
		if(!update_isSignedLikeThisApp(file)) {
			Toast.makeText(MainActivity.this, "安装包签名校验失败", Toast.LENGTH_SHORT).show();
			return;
		}
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		startActivity(intent);
	}
	private boolean update_isSignedLikeThisApp(File file) { //校验安装包与当前程序签名一致
		PackageManager manager = getPackageManager();
		PackageInfo archiveInfo = manager.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		// An archive that cannot be parsed, or that has no signatures, is rejected.
		if(archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0) return false;
		if(!getPackageName().equals(archiveInfo.packageName)) return false;
		try {
			PackageInfo installedInfo = manager.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals compares the signature arrays element by element, so the set and the
			// order must both match.
			return installedInfo.signatures != null && Arrays.equals(installedInfo.signatures, archiveInfo.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	private void update_startTimer() { //启动计时器
		if(timer==null) {
			// The handler is created on the UI thread when the page is shown, so the check runs
			// there; the timer fires first after 10,000 ms and then every 600,000 ms (10 minutes).
			Handler handler=new Handler() { @Override public void handleMessage(Message msg) { update_checkUpdate(false); } };
			timer=new Timer();
			timer.schedule(new TimerTask() {
				@Override public void run() { handler.sendMessage(new Message()); }
			}, 1000*10, 1000*60*10);
		}
	}
	private void update_stopTimer() { 
		if(timer!=null) { 
			timer.cancel(); 
			// Nulling lets update_startTimer create a fresh timer later, since a cancelled Timer
			// cannot be rescheduled.
			timer=null;
		}
	}
	//当前App版本号
	public String getVersion() {
		String versionName;
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(),0);
			versionName = info.versionName;
		} catch (Exception e){  
			// Falls back to the versionName string resource if the package lookup fails.
			versionName=getString(R.string.versionName);
		}
		return versionName;
	}
}
