package com.lordetro.workstation.kaixin;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.github.mjdev.libaums.UsbMassStorageDevice;
import com.github.mjdev.libaums.fs.UsbFile;
import com.github.mjdev.libaums.fs.UsbFileOutputStream;
import com.github.mjdev.libaums.partition.Partition;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity implements android.view.View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mainactivity);
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			bar.setDisplayHomeAsUpEnabled(true);
			bar.setHomeButtonEnabled(true);
		}
		requestStoragePermission(this);
		if (Build.VERSION.SDK_INT >= 24) {
			StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
			StrictMode.setVmPolicy(builder.build());
		}

		imageDir = Environment.getExternalStorageDirectory().getPath() + "/kxStation/image/";
		checklistDir = Environment.getExternalStorageDirectory().getPath() + "/kxStation/checklist/";
		obDir = Environment.getExternalStorageDirectory().getPath() + "/kxStation/ob/";
		reportDir = Environment.getExternalStorageDirectory().getPath() + "/kxStation/report/";

		checkListNames = getResources().getStringArray(R.array.checkList);
		animalNames = getResources().getStringArray(R.array.animal);


		ensureDirectory(imageDir);
		ensureDirectory(checklistDir);
		ensureDirectory(obDir);
		ensureDirectory(reportDir);

		initComponents();

		this.startReceiving();

		registerUsbReceiver();
		scanUsbDevices();
		initDialogs();

	}

	private void updateModeButtons(DisplayMode newMode) {
		Drawable drawable;

		if (DisplayMode.IMG_MODE == newMode) {
			imgButton.setSelected(true);
			checklistButton.setSelected(false);
			obButton.setSelected(false);

			drawable = ContextCompat.getDrawable(this, R.drawable.img_sel);
			drawable.setBounds(0, 0, 65, 65);
			imgButton.setCompoundDrawables(null, drawable, null, null);

			drawable = ContextCompat.getDrawable(this, R.drawable.checklist_normal);
			drawable.setBounds(0, 0, 65, 65);
			checklistButton.setCompoundDrawables(null, drawable, null, null);

			drawable = ContextCompat.getDrawable(this, R.drawable.ob_normal);
		} else if (DisplayMode.CHECKLIST_MODE == newMode) {
			imgButton.setSelected(false);
			checklistButton.setSelected(true);
			obButton.setSelected(false);

			drawable = ContextCompat.getDrawable(this, R.drawable.img_normal);
			drawable.setBounds(0, 0, 65, 65);
			imgButton.setCompoundDrawables(null, drawable, null, null);

			drawable = ContextCompat.getDrawable(this, R.drawable.checklist_sel);
			drawable.setBounds(0, 0, 65, 65);
			checklistButton.setCompoundDrawables(null, drawable, null, null);

			drawable = ContextCompat.getDrawable(this, R.drawable.ob_normal);
		} else if (DisplayMode.OB_RECORD_MODE == newMode) {
			imgButton.setSelected(false);
			checklistButton.setSelected(false);
			obButton.setSelected(true);

			drawable = ContextCompat.getDrawable(this, R.drawable.img_normal);
			drawable.setBounds(0, 0, 65, 65);
			imgButton.setCompoundDrawables(null, drawable, null, null);

			drawable = ContextCompat.getDrawable(this, R.drawable.checklist_normal);
			drawable.setBounds(0, 0, 65, 65);
			checklistButton.setCompoundDrawables(null, drawable, null, null);

			drawable = ContextCompat.getDrawable(this, R.drawable.ob_sel);
		} else {
			return;
		}

		drawable.setBounds(0, 0, 65, 65);
		obButton.setCompoundDrawables(null, drawable, null, null);

		drawable = ContextCompat.getDrawable(this, R.drawable.quit_normal);
		drawable.setBounds(0, 0, 65, 65);
		quitButton.setCompoundDrawables(null, drawable, null, null);
	}

	private void initComponents() {
		imgButton = findViewById(R.id.btnImg);
		checklistButton = findViewById(R.id.btnCheckList);
		obButton = findViewById(R.id.btnOB);
		quitButton = findViewById(R.id.btnQuit);

		imgButton.setOnClickListener(this);
		checklistButton.setOnClickListener(this);
		obButton.setOnClickListener(this);
		quitButton.setOnClickListener(this);

		updateModeButtons(DisplayMode.IMG_MODE);

		List<Fragment> pages = new ArrayList<Fragment>();
		pages.add(this.imagePage);
		pages.add(this.checklistPage);
		pages.add(this.obPage);
		MainPagerAdapter adapter = new MainPagerAdapter(getSupportFragmentManager(), pages);

		viewPager = findViewById(R.id.viewpagerMain);
		viewPager.setAdapter(adapter);
		viewPager.setOffscreenPageLimit(2);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i2) {

			}

			@Override
			public void onPageSelected(int i) {
				switch (i) {
					case 0:
						updateModeButtons(DisplayMode.IMG_MODE);
						break;
					case 1:
						updateModeButtons(DisplayMode.CHECKLIST_MODE);
						break;
					case 2:
						updateModeButtons(DisplayMode.OB_RECORD_MODE);
						break;
					default:
						return;
				}
			}

			@Override
			public void onPageScrollStateChanged(int i) {

			}
		});
	}

	private void initDialogs() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(true);
		executor = Executors.newCachedThreadPool();
	}

	private void registerUsbReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		registerReceiver(usbReceiver, filter);

		final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
		IntentFilter permissionFilter = new IntentFilter(ACTION_USB_PERMISSION);
		registerReceiver(usbReceiver, permissionFilter);
	}

	private void scanUsbDevices() {
		UsbManager manager = (UsbManager) this.getSystemService(Context.USB_SERVICE);
		usbDevices = UsbMassStorageDevice.getMassStorageDevices(this);

		final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
		Intent usbPermissionIntent = new Intent(ACTION_USB_PERMISSION);
		PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0, usbPermissionIntent, 0);
		for (UsbMassStorageDevice device : usbDevices) {
			if (manager.hasPermission(device.getUsbDevice())) {
				usbReady = true;
				mountDevice(device);
			} else {
				manager.requestPermission(device.getUsbDevice(), permissionIntent);
			}
		}
		if (usbDevices.length == 0) {
			usbReady = false;
		}
	}

	@Override
	public void finish() {
		try {
			if (socket != null) {
				socket.shutdownInput();
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		super.finish();
	}

	private static String[] storagePermissions = {
			"android.permission.READ_EXTERNAL_STORAGE",
			"android.permission.WRITE_EXTERNAL_STORAGE"};

	public static void requestStoragePermission(Activity activity) {
		try {
			if (ActivityCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
				ActivityCompat.requestPermissions(activity, storagePermissions, 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (usbReceiver != null) {
			unregisterReceiver(usbReceiver);
			usbReceiver = null;
		}
	}

	private BroadcastReceiver usbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			switch (action) {
				case UsbManager.ACTION_USB_DEVICE_ATTACHED: {
					final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (device != null) {
						scanUsbDevices();
					}
					break;
				}

				case UsbManager.ACTION_USB_DEVICE_DETACHED: {
					final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (device != null) {
						usbReady = false;
						currentFileSystem = null;
						Toast.makeText(getApplicationContext(),
								getResources().getString(R.string.str_Uout),
								Toast.LENGTH_SHORT).show();
					}
					break;
				}

				case "com.android.example.USB_PERMISSION": {
					final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						if (device != null) {
							usbReady = true;
							mountDevice(findDevice(device));
							Toast.makeText(getApplicationContext(),
									getResources().getString(R.string.str_Ufind),
									Toast.LENGTH_SHORT).show();
						}
					} else {
						usbReady = false;
						Toast.makeText(getApplicationContext(),
								getResources().getString(R.string.str_permissions),
								Toast.LENGTH_SHORT).show();
					}
					break;
				}
				default:
					break;

			}
		}
	};

	private UsbMassStorageDevice findDevice(UsbDevice device) {
		for (UsbMassStorageDevice mydevice : usbDevices) {
			if (device.equals(mydevice.getUsbDevice())) {
				return mydevice;
			}
		}
		return null;
	}

	private void mountDevice(UsbMassStorageDevice device) {
		try {
			device.init();
			Partition currentPartition = device.getPartitions().get(0);
			currentFileSystem = currentPartition.getFileSystem().getRootDirectory();
		} catch (Exception e) {
			usbReady = false;
			e.printStackTrace();
		}
	}

	public static boolean ensureDirectory(String dirPath) {
		try {
			File path = new File(dirPath);
			if (!path.exists()) {
				boolean ret = path.mkdirs();
				if (!ret) {
					Log.i("mkdir error", dirPath);
				}
				return ret;
			}
		} catch (Exception e) {
			Log.i("error:", e + "");
			return false;
		}
		return true;
	}

	public void exportToUsb() {
		// once USB storage is mounted, copy all content
		if (!usbReady) {
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.str_Uinsert),
					Toast.LENGTH_SHORT).show();
			return;
		}

		final File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/" + "kxStation" + "/");
		progressDialog.setMessage(getResources().getString(R.string.str_Ustore));
		progressDialog.show();

		executor.execute(new Runnable() {
			@Override
			public void run() {
				MainActivity.this.copyFileTree(dir, MainActivity.this.currentFileSystem);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
					}
				});
			}
		});
	}

	private void writeFileToDevice(final UsbFile usbFile, final File file) {
		try {
			FileInputStream is = new FileInputStream(file);
			copyStream(new UsbFileOutputStream(usbFile), is);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(),
							file.getName() + "  " + getResources().getString(R.string.str_UDone),
							Toast.LENGTH_SHORT).show();
				}
			});
		} catch (Exception e) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(),
							file.getName() + "  " + getResources().getString(R.string.str_UFail),
							Toast.LENGTH_SHORT).show();
					try {
						usbFile.delete();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			});
		}
	}

	private void copyFileTree(File rootDir, UsbFile tree) {
		if (tree == null) {
			return;
		}
		UsbFile sameFile = null;
		boolean exists = false;
		try {
			UsbFile[] files = tree.listFiles();
			for (final UsbFile file : files) {
				if (rootDir.getName().equals(file.getName().replace('：', ':'))) {
					sameFile = file;
					exists = true;
				}
			}
		} catch (IOException e) {
			// listing failed: treat the entry as missing on the device
		}

		if (!rootDir.isDirectory()) {
			if (exists) {
				// ignore a file if it exists
				return;
			}
			try {
				// copy the file if it doesn't exist
				writeFileToDevice(tree.createFile(rootDir.getName().replace(':', '：')), rootDir);
			} catch (IOException e) {
				this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(),
								rootDir.getName() + "  " + getResources().getString(R.string.str_UFail),
								Toast.LENGTH_SHORT).show();
					}
				});
			}
		} else {
			try {
				if (!exists) {
					// create the directory when it is missing
					sameFile = tree.createDirectory(rootDir.getName());
				}
				File[] files = rootDir.listFiles();
				for (final File file : files) {
					this.copyFileTree(file, sameFile);
				}
			} catch (IOException e) {
				this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(),
								rootDir.getName() + "  " + getResources().getString(R.string.str_UFail),
								Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}

	private void copyStream(OutputStream os, InputStream is) throws IOException {
		byte[] buf = new byte[8192];
		int len;
		try {
			while ((len = is.read(buf)) != -1) {
				os.write(buf, 0, len);
			}
			os.flush();
		} finally {
			try {
				os.close();
			} finally {
				is.close();
			}
		}
	}

	private void showTabContent(final int type, final String content) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (type) {
					case 0:
						imagePage.clearImages();
						break;
					case 1:
						MainActivity.this.updateModeButtons(DisplayMode.IMG_MODE);
						MainActivity.this.viewPager.setCurrentItem(0);
						MainActivity.this.imagePage.addImage(content);
						break;
					case 2:
						MainActivity.this.updateModeButtons(DisplayMode.CHECKLIST_MODE);
						MainActivity.this.viewPager.setCurrentItem(1);
						MainActivity.this.checklistPage.addEntry(content);
						break;
					case 3:
						MainActivity.this.updateModeButtons(DisplayMode.OB_RECORD_MODE);
						MainActivity.this.viewPager.setCurrentItem(2);
						MainActivity.this.obPage.addItem(content);
						break;
					default:
						break;
				}
			}
		});
	}

	private void startReceiving() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					socket = new Socket(PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getString("host", "192.168.1.1"), 15001);
					DataInputStream input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
					BufferedOutputStream output = new BufferedOutputStream(socket.getOutputStream());
					Log.d("network", "connect over! \r\n");

					byte flags[] = new byte[240];
					byte rx[] = new byte[1312];

					byte[] rx_desc = new byte[7];
					byte[] tx = {(byte) 0xFE, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0xF0, (byte) 0x01};

					input.readFully(rx);

					output.write(tx);
					output.flush();
					Log.d("network", "send cmd over! \r\n");

					int pic_id = 0;
					int lineNo = 0;
					int recvCount = 0;
					int nCKBank = 0;
					int nOBBank = 0;
					int imgTotalBank = 1;
					int ckTotalBank = 1;
					int obTotalBank = 1;
					while (true) {

						try {
							Arrays.fill(rx, (byte) 0);
							input.readFully(rx);
							if (rx[0] == 'B' && rx[1] == 'M') {
								Log.d("network", "rev img! \r\n");
								int currentBank;
								if (rx[7] == -1) {
									// header frame of a new image
									if (imgTotalBank == 0) {
										// the previous image is incomplete, request it again.
										Arrays.fill(flags, (byte) 0);
										byte[] tx_img = new byte[8];
										tx_img[0] = (byte) 0xFE;
										tx_img[1] = 0x03;
										tx_img[2] = 0x00;
										tx_img[3] = 0x21;
										tx_img[4] = (byte) 0xF0;
										tx_img[5] = (byte) (pic_id & 0x00ff);
										tx_img[6] = (byte) ((pic_id & 0xff00) >> 8);
										tx_img[7] = 0x02;
										output.write(tx_img);
										output.flush();
										Log.d("rev", "resendimg without last id " + pic_id + "\r\n");
									}
									System.arraycopy(rx, 8, frameBuffer, 0, 1078);
									pic_id = 0;
									System.arraycopy(rx, 1086, rx_desc, 0, 7);
									Log.d("rev", "!----recv header----!\r\n");
									currentBank = 0;
								} else {
									currentBank = rx[7] << 8 | (rx[6] & 0x00ff);
									pic_id = rx[5] << 8 | (rx[4] & 0x00ff);
									int nLineSize = rx[3] << 8 | (rx[2] & 0x00ff);
									if (currentBank >= 0 && currentBank < 240 && nLineSize == 1280) {
										// receive a valid frame.
										flags[currentBank] = 1;
										lineNo++;
										System.arraycopy(rx, 8, frameBuffer, 1078 + currentBank * nLineSize, nLineSize);
										Log.d("rev", "----recv bank " + currentBank + " & picid " + pic_id + " lineno " + lineNo + "\r\n");
									}
								}

								imgTotalBank = 1;
								for (int i = 0; i < 240; i++) {
									imgTotalBank *= flags[i];
								}

								if (currentBank == 239) {
									if (imgTotalBank == 1) {
										// last bank, image complete.
										Arrays.fill(flags, (byte) 0);
										byte[] tx_img = new byte[8];
										tx_img[0] = (byte) 0xFE;
										tx_img[1] = 0x03;
										tx_img[2] = 0x00;
										tx_img[3] = 0x21;
										tx_img[4] = (byte) 0xF0;
										tx_img[5] = (byte) (pic_id & 0x00ff);
										tx_img[6] = (byte) ((pic_id & 0xff00) >> 8);
										tx_img[7] = 0x01;
										output.write(tx_img);
										output.flush();

										fileName = String.format("DSC%03d_20%02d%02d%02d%02d%02d%02d.bmp",
												pic_id + 1, rx_desc[0], rx_desc[1], rx_desc[2],
												rx_desc[3], rx_desc[4], rx_desc[5]);
										// the next image is received into frameBuffer while this one is written
										final byte[] image = frameBuffer.clone();
										final String path = imageDir + fileName;
										new Thread(new Runnable() {
											@Override
											public void run() {
												try {
													File file = new File(path);
													if (!file.exists()) {
														Log.d("File", "Create the file:" + path);
														if (!file.createNewFile()) {
															Log.i("createNewFile error", path);
														}
													}
													RandomAccessFile raf = new RandomAccessFile(file, "rw");
													// one writer at a time fills outputBuffer
													try {
														synchronized (outputBuffer) {
															Arrays.fill(outputBuffer, (byte) 0);
															// keep the 1078-byte header and flip the 480 rows of 640 bytes
															System.arraycopy(image, 0, outputBuffer, 0, 1078);
															for (int i = 0; i < 480; i++) {
																System.arraycopy(image, (480 - i - 1) * 640 + 1078,
																		outputBuffer, 640 * i + 1078, 640);
															}
															raf.write(outputBuffer);
														}
													} finally {
														raf.close();
													}
													showTabContent(1, path);
												} catch (Exception e) {
													Log.e("File", "Error on write File:" + e);
												}
											}
										}).start();
										Log.d("rev", "!----recv over----!" + fileName + "\r\n");
										recvCount++;
										lineNo = 0;
									} else {
										// resend wrong frames.
										Arrays.fill(flags, (byte) 0);
										byte[] tx_img = new byte[8];
										tx_img[0] = (byte) 0xFE;
										tx_img[1] = 0x03;
										tx_img[2] = 0x00;
										tx_img[3] = 0x21;
										tx_img[4] = (byte) 0xF0;
										tx_img[5] = (byte) (pic_id & 0x00ff);
										tx_img[6] = (byte) ((pic_id & 0xff00) >> 8);
										tx_img[7] = 0x02;
										output.write(tx_img);
										output.flush();
										Log.d("rev", "resendimg id " + pic_id + "\r\n");
									}
									imgTotalBank = 1;
								}

							} else if (rx[0] == 'O' && rx[1] == 'B') {
								Log.d("network", "rev checklist! \r\n");
								int currentBank = rx[7] << 8 | (rx[6] & 0x00ff);
								pic_id = rx[5] << 8 | (rx[4] & 0x00ff);
								int nMaxBank = rx[3] << 8 | (rx[2] & 0x00ff);
								nCKBank = pic_id / 40;
								if (pic_id % 40 != 0) {
									nCKBank++;
								}

								Log.d("CK", " picid is " + pic_id + " bank is " + currentBank + " nCKBank is " + nCKBank + " ckTotalBank is " + ckTotalBank + " " + "\r\n");
								if (currentBank >= 0 && currentBank < nCKBank && nCKBank <= flags.length && nMaxBank == 1200) {
									// receive a valid frame.

									if (currentBank == 0 && ckTotalBank == 0) {
										// resend wrong frames.
										Arrays.fill(flags, (byte) 0);
										lineNo = 0;
										recvCount = 0;
										byte[] tx_ob1 = new byte[8];
										tx_ob1[0] = (byte) 0xFE;
										tx_ob1[1] = 0x03;
										tx_ob1[2] = 0x00;
										tx_ob1[3] = 0x21;
										tx_ob1[4] = (byte) 0xF0;
										tx_ob1[5] = (byte) (pic_id & 0x00ff);
										tx_ob1[6] = (byte) ((pic_id & 0xff00) >> 8);
										tx_ob1[7] = 0x02;
										output.write(tx_ob1);
										output.flush();

										Log.d("CK", "resend img ----" + "\r\n");
									}

									flags[currentBank] = 1;
									lineNo++;

									System.arraycopy(rx, 8, frameBuffer, currentBank * nMaxBank, nMaxBank);

									Log.d("CK", "----recv ck Bank: " + currentBank + "total num :" + pic_id + "lineno. :" + lineNo + "-----\r\n");
									ckTotalBank = 1;
									for (int i = 0; i < nCKBank; i++) {
										ckTotalBank *= flags[i];
									}
								}

								if (--nCKBank == currentBank) {
									if (ckTotalBank != 1) {
										// resend wrong frames.
										Arrays.fill(flags, (byte) 0);
										byte[] tx_ob = new byte[8];
										tx_ob[0] = (byte) 0xFE;
										tx_ob[1] = 0x03;
										tx_ob[2] = 0x00;
										tx_ob[3] = 0x21;
										tx_ob[4] = (byte) 0xF0;
										tx_ob[5] = (byte) (pic_id & 0x00ff);
										tx_ob[6] = (byte) ((pic_id & 0xff00) >> 8);
										tx_ob[7] = 0x02;
										output.write(tx_ob);
										output.flush();
									} else {  // last bank, check list complete.
										Arrays.fill(flags, (byte) 0);
										byte[] tx_ob = new byte[8];
										tx_ob[0] = (byte) 0xFE;
										tx_ob[1] = 0x03;
										tx_ob[2] = 0x00;
										tx_ob[3] = 0x21;
										tx_ob[4] = (byte) 0xF0;
										tx_ob[5] = (byte) (pic_id & 0x00ff);
										tx_ob[6] = (byte) ((pic_id & 0xff00) >> 8);
										tx_ob[7] = 0x01;
										output.write(tx_ob);
										output.flush();

										// go on displaying on UI
										lineNo = 0;
										Object[] objs;
										char[] cBuf = new char[15 + 1];
										String[] lastItems = new String[4];

										for (int i = 0; i < pic_id && (i + 1) * 30 <= frameBuffer.length; i++) {
											objs = new Object[5];
											objs[0] = 2000 + frameBuffer[19 + i * 30];
											objs[1] = frameBuffer[20 + i * 30];
											objs[2] = frameBuffer[21 + i * 30];
											objs[3] = frameBuffer[22 + i * 30];
											objs[4] = frameBuffer[23 + i * 30];
											lastItems[0] = String.format("%04d-%02d-%02d %02d:%02d", objs);

											lastItems[1] = "";
											for (int j = 0; j < 15 + 1; j++) {
												cBuf[j] = (char) frameBuffer[j + i * 30];
											}

											lastItems[1] = String.valueOf(cBuf);
											lastItems[1] = lastItems[1].trim();

											if (frameBuffer[18 + i * 30] >= 0 &&
													frameBuffer[18 + i * 30] < 4) {
												lastItems[2] = checkListNames[frameBuffer[18 + i * 30]];
											}
											lastItems[3] = padding;

											showTabContent(2, lastItems[1]);
											showTabContent(2, lastItems[2]);
											showTabContent(2, lastItems[0]);
											showTabContent(2, lastItems[3]);
											Log.d("database", "Check NO. " + i);
										}

										recvCount++;
										Log.d("CK", "!----recv CheckList over last bank:" + currentBank + "----no." + recvCount + "\r\n");
									}
									ckTotalBank = 1;
								}
							} else if (rx[0] == 'G' && rx[1] == 'A') {
								Log.d("network", "rev ob! \r\n");
								int currentBank = rx[7] << 8 | (rx[6] & 0x00ff);
								pic_id = rx[5] << 8 | (rx[4] & 0x00ff);
								int nMaxBank = rx[3] << 8 | (rx[2] & 0x00ff);
								nOBBank = pic_id / 40;
								if (pic_id % 40 != 0) {
									nOBBank++;
								}

								if (currentBank >= 0 && currentBank < nOBBank && nOBBank <= flags.length && nMaxBank == 1200) {
									// receive a valid frame.

									if (currentBank == 0 && obTotalBank == 0) {
										// resend wrong frames.
										Arrays.fill(flags, (byte) 0);
										lineNo = 0;
										recvCount = 0;
										byte[] tx_ob1 = new byte[8];
										tx_ob1[0] = (byte) 0xFE;
										tx_ob1[1] = 0x03;
										tx_ob1[2] = 0x00;
										tx_ob1[3] = 0x21;
										tx_ob1[4] = (byte) 0xF0;
										tx_ob1[5] = (byte) (pic_id & 0x00ff);
										tx_ob1[6] = (byte) ((pic_id & 0xff00) >> 8);
										tx_ob1[7] = 0x02;
										output.write(tx_ob1);
										output.flush();

									}

									flags[currentBank] = 1;
									lineNo++;

									System.arraycopy(rx, 8, frameBuffer, currentBank * nMaxBank, nMaxBank);
									Log.d("CK", "----recv ob Bank: " + currentBank + "total num :" + pic_id + "lineno. :" + lineNo + "-----\r\n");
									obTotalBank = 1;
									for (int i = 0; i < nOBBank; i++) {
										obTotalBank *= flags[i];
									}
								}

								if (--nOBBank == currentBank) {
									if (obTotalBank == 1) {
										Arrays.fill(flags, (byte) 0);
										byte[] tx_ob = new byte[8];
										tx_ob[0] = (byte) 0xFE;
										tx_ob[1] = 0x03;
										tx_ob[2] = 0x00;
										tx_ob[3] = 0x21;
										tx_ob[4] = (byte) 0xF0;
										tx_ob[5] = (byte) (pic_id & 0x00ff);
										tx_ob[6] = (byte) ((pic_id & 0xff00) >> 8);
										tx_ob[7] = 0x01;
										output.write(tx_ob);
										output.flush();

										String[] lastItems = new String[6];
										char[] cBuf = new char[15 + 1];
										lineNo = 0;
										Object[] objs;

										for (int i = 0; i < pic_id && (i + 1) * 30 <= frameBuffer.length; i++) {
											objs = new Object[5];
											objs[0] = 2000 + frameBuffer[19 + i * 30];
											objs[1] = frameBuffer[20 + i * 30];
											objs[2] = frameBuffer[21 + i * 30];
											objs[3] = frameBuffer[22 + i * 30];
											objs[4] = frameBuffer[23 + i * 30];
											lastItems[0] = String.format("%04d-%02d-%02d %02d:%02d", objs);

											lastItems[1] = "";
											for (int j = 0; j < 15 + 1; j++) {
												cBuf[j] = (char) frameBuffer[j + i * 30];
											}

											lastItems[1] = String.valueOf(cBuf);
											lastItems[1] = lastItems[1].trim();
											if (frameBuffer[18 + i * 30] >= 0 &&
													frameBuffer[18 + i * 30] < 8) {
												lastItems[2] = animalNames[frameBuffer[18 + i * 30]];
											}

											int animalIndex = frameBuffer[18 + i * 30];
											int codeIndex = frameBuffer[24 + i * 30];
											if (animalIndex >= 0 && animalIndex < itemCodes.length &&
													codeIndex >= 0 && codeIndex < itemCodes[animalIndex].length) {
												lastItems[3] = itemCodes[animalIndex][codeIndex];
											} else {
												lastItems[3] = "";
											}
											if (frameBuffer[25 + i * 30] == 0 && frameBuffer[26 + i * 30] == 0) {
												lastItems[4] = "--W--D";
												lastItems[5] = "----/--/--";
											} else {
												Object[] weekObjs = new Object[2];
												weekObjs[0] = frameBuffer[25 + i * 30];
												weekObjs[1] = frameBuffer[26 + i * 30];
												lastItems[4] = String.format("%02dW%02dD", weekObjs);
												Object[] dateObjs = new Object[3];
												dateObjs[0] = 2000 + frameBuffer[27 + i * 30];
												dateObjs[1] = frameBuffer[28 + i * 30];
												dateObjs[2] = frameBuffer[29 + i * 30];
												lastItems[5] = String.format("%04d-%02d-%02d", dateObjs);
											}

											showTabContent(3, lastItems[0]);
											showTabContent(3, lastItems[1]);
											showTabContent(3, lastItems[2]);

											showTabContent(3, lastItems[3]);
											showTabContent(3, lastItems[4]);
											showTabContent(3, lastItems[5]);
											Log.d("database", "OB NO. " + i);
										}

										recvCount++;
										Log.d("CK", "!----recv OB over last bank:" + currentBank + "----no." + recvCount + "\r\n");
									} else {
										Arrays.fill(flags, (byte) 0);
										byte[] tx_ob = new byte[8];
										tx_ob[0] = (byte) 0xFE;
										tx_ob[1] = 0x03;
										tx_ob[2] = 0x00;
										tx_ob[3] = 0x21;
										tx_ob[4] = (byte) 0xF0;
										tx_ob[5] = (byte) (pic_id & 0x00ff);
										tx_ob[6] = (byte) ((pic_id & 0xff00) >> 8);
										tx_ob[7] = 0x02;
										output.write(tx_ob);
										output.flush();
									}
									obTotalBank = 1;
								}

							}

						} catch (IOException e) {
							// the connection is gone
							break;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}).start();
	}


	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btnImg) {
			updateModeButtons(DisplayMode.IMG_MODE);
			viewPager.setCurrentItem(0);
		} else if (id == R.id.btnCheckList) {
			updateModeButtons(DisplayMode.CHECKLIST_MODE);
			viewPager.setCurrentItem(1);
		} else if (id == R.id.btnOB) {
			updateModeButtons(DisplayMode.OB_RECORD_MODE);
			viewPager.setCurrentItem(2);
		} else if (id == R.id.btnQuit) {
			try {
				if (socket != null) {
					socket.shutdownInput();
					socket.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	Socket socket;

	String fileName;
	String imageDir;
	String checklistDir;
	String obDir;
	String reportDir;

	String[] checkListNames;
	String[] animalNames;
	String padding = "                              ";

	String[][] itemCodes = {
			{"BPD", "CRL", "CWM", "BD", "CWW", "TD", "UD"},
			{"BPD", "GSD", "AOD", "CRL", "EOD"},
			{"BPD", "CRL", "TD", "USD"},
			{"CRL", "BD", "HD", "GSD"},
			{"BD", "HD"},
			{"BPD"},
			{"BPD"},
			{"GSD", "LEAN"}
	};

	byte[] frameBuffer = new byte[260 + 308018];
	byte[] outputBuffer = new byte[260 + 308018];
	ImageListFragment imagePage = new ImageListFragment();
	CheckListFragment checklistPage = new CheckListFragment();
	ObFragment obPage = new ObFragment();

	private Button imgButton, checklistButton, obButton, quitButton;
	private ViewPager viewPager;

	private UsbMassStorageDevice[] usbDevices;
	private UsbFile currentFileSystem = null;
	private ProgressDialog progressDialog;
	private ExecutorService executor;
	boolean usbReady = false;
}
