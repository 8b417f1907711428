/*
 * Hosts a registration page loaded from the app's assets in a WebView and exposes a JavaScript
 * bridge named "Android" through which that page drives the flow. When built, the bridge reads the
 * stored ID blob from the private file "seawingkey" into AZON. nokey() then decides by the blob's
 * length whether to report done, show it, or create an RSA key pair in the Android key store and
 * return its modulus as hex. The page later passes setKey() a hex ciphertext, which is decrypted
 * with that private key as a check before it is stored and the app restarts.
 */
package hu.quatelor.hce;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.security.KeyPairGeneratorSpec;
import android.support.v4.app.Fragment;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAKey;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

/**
 * A placeholder fragment containing a simple view.
 */
public class RegFragment   extends Fragment {


	/**
	 * A stored ID longer than this counts as a finished registration in nokey(), and getAzon()
	 * decrypts only blobs at least this long.
	 */
	public static final int MIN_DATA_LEN = 31;
	private boolean DEBUG = false;
	private final String KEYNAME = "SeawHCE";


	/**
	 * Raw stored blob; after clearAzon() it is a single zero byte, which nokey() treats as a
	 * request to generate a key.
	 */
	public byte[] AZON = null;
	public String cryptedCardNum;
	private final String fn ="seawingkey";  // filename



	private String IMSI;

	private WebView browser;
	private WebSettings webSettings;

	private KeyStore ks;
	/**
	 * Cached private key entry shared by generateSeaKey() and decodeRsaPubencoded(); it is loaded
	 * from the key store when still null.
	 */
	private KeyStore.PrivateKeyEntry key;

	TelephonyManager tmanager;

	private SmsManager smanager;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ){

		View rootView = inflater.inflate(R.layout.fragment_reg, container, false);

		browser = rootView.findViewById(R.id.webwiew);
		webSettings = browser.getSettings();
		webSettings.setJavaScriptEnabled(true);

		//kapcsolat a js függvénnyel
		browser.addJavascriptInterface(new JSInterface(getActivity()), "Android");

		WebView.setWebContentsDebuggingEnabled(false);

		// The file-URL access flags are set only on API 16 and up, where these setters exist.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			webSettings.setAllowUniversalAccessFromFileURLs(true);
			webSettings.setAllowFileAccessFromFileURLs(true);
		}

		// Links to the app's own asset pages stay in the WebView. Any other URL is handed to the
		// system as a VIEW intent, and the load is still cancelled by returning true even if
		// starting the activity fails.
		browser.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (isAppAsset(url)) {
					return false;
				}
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (Exception e) { }
				return true;
			}
		});

		browser.loadUrl("file:///android_asset/reg_hu.html");

		return rootView;
	}

	private static boolean isAppAsset(String url) {
		if (url == null) return false;
		Uri u = Uri.parse(url);
		String path = u.getPath();
		return "file".equalsIgnoreCase(u.getScheme())
				&& (u.getHost() == null || u.getHost().isEmpty())
				&& path != null
				&& path.startsWith("/android_asset/")
				&& !path.contains("..");
	}

	/**
	 * Returns 1 for Wi-Fi, 2 for mobile data, and 0 for no active network or any other type.
	 */
	@SuppressWarnings("deprecation")
	public static int getNetType(Context context){
		ConnectivityManager conMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
		if (activeNetwork != null){
			if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI ) {
				return 1;
			} else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE){
				return 2;
			}
		}
		return 0;
	}


	public class JSInterface {

	    final Context mContext;

	    // Instantiate the interface and set the context ////////////////////////////////////////////
	    JSInterface(Context c) {
	        mContext = c;

			// Loads the stored blob at construction so nokey() can decide from it; a missing file
			// yields an empty array, not null, which nokey() treats as a request to create a key.
			AZON = readFile( mContext.getFilesDir(), fn );

	    }

	    @JavascriptInterface
	    public int nettype(){
	        return getNetType(mContext);
	    }

	    @JavascriptInterface
	    public String getSim(){
	        TelephonyManager tmanager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
	        return tmanager.getSimSerialNumber();
	    }



		@JavascriptInterface
	    public boolean sendEmailAddress(String email){
	        return sendsms(email);
	    }

		/**
		 *  send it to the end point
		 *
		 */
	    public boolean sendsms(String email){
	        try {
	            smanager = SmsManager.getDefault();
				String simSerial = getSim();
				IMSI = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
	            // The message packs the SIM serial, the given email and the subscriber ID into one
	            // text, and the same text is saved in the private file "sms" after sending.
	            String SMS = "SIM="+simSerial+",EMAIL="+email+"  IMSI="+IMSI+" ";
				String SEAPHONE = "+36300000000";
	            smanager.sendTextMessage(SEAPHONE, null, SMS, null, null);

				storeMyData( "sms", SMS.getBytes() );
	        	// Resetting the blob afterwards makes the next nokey() call create a fresh key
	        	// pair.
	        	clearAzon();

			} catch (Exception e) { return false; }
			return true;
	    }

		/**
		 * Writes the bytes to a private app file, replacing its earlier content; errors are
		 * swallowed, so callers cannot tell whether the write happened.
		 */
		public void storeMyData(String fn, byte[] b){
	    	try {
		        FileOutputStream outputStream;
	            outputStream = mContext.openFileOutput( fn, Context.MODE_PRIVATE);
	            outputStream.write(b);
	            outputStream.close();
	        } catch (Exception e) { }
	    }

	    @JavascriptInterface
	    public int getversion(){
	        return 29;
	    }


		/**
		 * Copies the file byte by byte while the stream reports bytes available; a missing or
		 * unreadable file gives an empty or partial array rather than an exception.
		 */
		public byte[] readFile(File path, String fn) {

			ByteArrayOutputStream bos = new ByteArrayOutputStream( );

			try {
				File f = new File(path, fn);
				InputStream is = new BufferedInputStream( new FileInputStream(f));

				while (is.available() > 0) {
					bos.write(is.read());
				}
				is.close();

			}
			catch (FileNotFoundException x) {
				if (DEBUG) Log.i("SW_HCE",x.getMessage());
			}
			catch (IOException e){}

			return bos.toByteArray();
		}




		// generate a card magic
		public String generateSeaKey() {

			// Rereads the blob from disk so AZON reflects the file at the time of generation.
			AZON = readFile(  mContext.getFilesDir(), fn);

			String s = "";

			try {

				ks = KeyStore.getInstance("AndroidKeyStore");
				ks.load(null);


				Calendar nb  = Calendar.getInstance();  // get todays date.
				Calendar na = Calendar.getInstance ();

				KeyPairGeneratorSpec kps;
 				// Builds a 2048-bit RSA pair under the alias KEYNAME. Generating again with the
 				// same alias replaces the previous pair, so earlier ciphertexts no longer decrypt.
 				kps = new KeyPairGeneratorSpec.Builder( mContext )
						.setAlias( KEYNAME )
						.setKeyType( "RSA")
						.setKeySize(2048)
						.setSubject(new X500Principal("CN=SampleHCE"))
						.setSerialNumber(BigInteger.ONE)
						.setStartDate(nb.getTime())
						.setEndDate(na.getTime())
						.build();

 				KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
					kpg.initialize(kps);
				kpg.generateKeyPair();
				// Reads the entry back so that key holds the new private key for later decryption.
				key = (KeyStore.PrivateKeyEntry)  ks.getEntry( KEYNAME , null);
			}
			catch (Exception e) { return "KEYERR"; }  // msg in the browser

			// On success the hex modulus is returned for the page to show; any exception returns
			// "KEYERR" instead.
			if (key != null) {
				// put the public key to the screen
				s = ((RSAKey) key.getPrivateKey()).getModulus().toString(16);
			}
			else {
				// Reached only when the entry lookup gave null; s then stays empty and the stored
				// card number is loaded.
				cryptedCardNum = new String(  readFile(  mContext.getFilesDir(), "cardnum")    );
			}

			return s;
		}


		@JavascriptInterface
		public void delkey(){
			clearAzon();
		}

		/**
		 * Decides by AZON length: more than 31 bytes returns "" (registered), and 2 to 31 bytes
		 * returns the bytes as text. 0 or 1 byte (empty file or cleared state) generates a key and
		 * returns its modulus; null returns "W", and an exception leaves "E".
		 */
		@JavascriptInterface
		public String nokey(){

			String s = "E" ;

			try {
				if (AZON == null)  s =  "W";  // no field - can't be
				else if (  AZON.length > MIN_DATA_LEN) {
					s = "";   // finish
				}
				else if  ( AZON.length > 1)
					s = new String(AZON);  // put to the screen


				else
					s =  generateSeaKey();  // create

			}
			catch (Exception e ){
			}
			return s;

		}

		@JavascriptInterface
		public boolean setKey(String skey, String num){
			boolean ok = true;

			// When the key checks out, an alarm starts MainActivity 100 ms later and the process
			// exits, so the app restarts and reads the new blob. On failure, false goes back to
			// the page.
			if (setQuatelorKey( skey, num )) {

				Intent mStartActivity = new Intent(getActivity(), MainActivity.class);
				int mPendingIntentId = 123456;
				PendingIntent mPendingIntent =
						PendingIntent.getActivity(getActivity(), mPendingIntentId,
								mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
				AlarmManager mgr = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
				mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
				System.exit(0);

			}

			else {

				ok = false;
			}
			return ok;
		}

		private boolean setQuatelorKey(String skey, String num) {

			boolean stored = true;

			// Hex is decoded two digits per byte, for example "0aff" becomes {0x0A, 0xFF}.
			byte[] cryptedsw = hexStringToByteArray( skey);

			// store first the crypted number -
			cryptedCardNum = num;
			// The card number is stored before decryption is tried, so it is kept even when
			// setQuatelorKey() returns false.
			storeMyData( "cardnum", cryptedCardNum.getBytes());

			// Decryption only proves that the ciphertext matches this device's private key; the
			// plaintext is zeroed and only the ciphertext is stored.
			byte[] sw  = decodeRsaPubencoded( cryptedsw  );

			// An empty result means decryption failed, so nothing is stored and false is returned.
			if (sw.length > 1) {
				// clear
				for (int i=0; i<sw.length; i++) sw[i] = 0;

				// store the re-crypted ownerID
				storeMyData("seawingkey", cryptedsw );

				//store to mem
				AZON = cryptedsw;

			} else stored = false;

			return stored;

		}


		/**
		 * Returns a one-byte array for missing or short blobs; otherwise it returns the decrypted
		 * plaintext, which is empty if decryption fails.
		 */
		public byte[] getAzon() {

			if ( AZON == null || AZON.length < MIN_DATA_LEN )  {
				return new byte[1];
			}

			return decodeRsaPubencoded( AZON );

		}
	    /**
	     * Writes a single zero byte, which the length checks treat as unregistered.
	     */
	    public void clearAzon() {

			byte[] bytes = {0};

			storeMyData("seawingkey", bytes);
			AZON = bytes;

	    }

		/**
		 * Converts a hex encoded String to the bytes it represents.
		 * @param hexNum a hex encoded String
		 * @return the decoded bytes
		 */
		public byte[] hexStringToByteArray(String hexNum)
		{
			// Expects an even-length string; with an odd length, charAt(i + 1) throws on the last
			// pair.
			int len = hexNum.length();
			byte[] data = new byte[len / 2];
			for (int i = 0; i < len; i += 2) {
				data[i / 2] = (byte) ((Character.digit(hexNum.charAt(i), 16) << 4)
						+ Character.digit(hexNum.charAt(i + 1), 16));
			}
			return data;
		}

		/**
		 * PKCS#1 v1.5 padded RSA with no block mode, used with the key pair from generateSeaKey().
		 */
		final private String mTransformation = "RSA/None/PKCS1Padding";

		/**
		 * Returns the plaintext, or an empty array on any failure; callers check the length to
		 * tell the two apart.
		 */
		private byte[] decodeRsaPubencoded(byte[] encrypted) {

			byte[] dat = {};

			Cipher c = null;

			try {

				c = Cipher.getInstance(mTransformation);


				if (null != c) {
					// Uses the key that generateSeaKey() made, or else the one in the key store.
					// Without a key the exception is caught and an empty array is returned.
					if (key == null) {
						ks = KeyStore.getInstance("AndroidKeyStore");
						ks.load(null);
						key = (KeyStore.PrivateKeyEntry) ks.getEntry(KEYNAME, null);
					}
					c.init(Cipher.DECRYPT_MODE, key.getPrivateKey() );
					dat = c.doFinal(encrypted);
				}

			}
			catch (NoSuchAlgorithmException e ) { e.getMessage(); }
			catch (NoSuchPaddingException e) { e.printStackTrace();}
			catch (InvalidKeyException e) {e.getMessage();}
			catch (IllegalBlockSizeException e) {e.getMessage();}
			catch (BadPaddingException e) {e.getMessage();}
			catch (Exception e) {e.getMessage();}

			return dat;

		}

	} // end class

}
