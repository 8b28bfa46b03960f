/*
 * Loads a native magnetic-stripe reader library and relays reader status and swipe data to the
 * hosting web page through JSObject calls. init gets the page window, reports the Java version,
 * and resolves the library path. It downloads the library from the applet codebase when it is
 * absent, then loads it and starts one polling thread. That thread asks the native side whether
 * data changed, refills a shared JMTMSRData with GetCardData, pushes each field to a page
 * function, and reports connection changes through SetCRStatus. Page scripts can also send device
 * commands through the SendCmd methods, whose replies go both to the caller and to SetResults.
 */
import java.applet.Applet;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;

import netscape.javascript.JSObject;

public class JMTCardReader extends Applet{
	
	/**
	 * Makes init run once; it is set before any work, so a second init returns even if the first
	 * one threw part way.
	 */
	private boolean initialized = false;
	private JSObject window; // window
	private JSObject document; // document
	/**
	 * The single polling thread; startWorker creates one only while this is null, and stop or
	 * destroy null it again.
	 */
	private Thread worker = null;
	
	/* native declarations. must match the ones in the mt dll */
	public native long GetCRStatus();
	
	/**
	 * Fills the fields of the passed object in place; the worker passes the shared cardData right
	 * after clearCardData has blanked it.
	 */
	public native void GetCardData(JMTMSRData lpMSRCardData);
	
	public native long DataChangedEventNotify();
	
	/**
	 * Returns the device reply as a string; the second argument is 1 from SendCmdStrWithLength and
	 * 0 from SendCmdStr and SendStrCmd.
	 */
	public native String USBSwipe_Command(String pszCommands,long command);
	
	JMTMSRData cardData;
	/**
	 * Status from the previous poll, shared with notifyStatus; writing -1 forces the worker's next
	 * comparison to report, unless GetCRStatus itself returns -1.
	 */
	static long lastStatus;
	static long crStatus;
	static String dllPath = "";
	/**
	 * Static and only ever incremented, so the count of extra status reports carries over across
	 * worker restarts.
	 */
	static long connectAttempts;
	/**
	 * Set by init and cleared after the first poll that sees status 1, so DeviceReady fires at
	 * most once after each init.
	 */
	static boolean readyPending = false;
	
    public native void StartMSR();
    
    public native void StopMSR();
    
    public native String GetDLLVersion();

	public synchronized void init()
	{
	    // Set globals
	    if ( initialized ) return;
	    initialized = true;
	    readyPending = true;
	    
		/* get references to the DOM document and window elements*/
		String[] s ={"NO DATA"};
		// Replaces the placeholder, so the page receives the running JRE version as the single
		// argument of ReportJavaPluginVersion.
		s[0] = System.getProperty("java.version");
		window = JSObject.getWindow(this);
		window.call("ReportJavaPluginVersion",s);
		document = (JSObject) window.getMember("document");
		window.eval("window.navigator.appName.toLowerCase()");
		
		// Must run before loadLibrary, since it sets dllPath and may create the file that
		// loadLibrary checks for.
		initPaths();
		loadLibrary();
	}
	
	/**
	 * When the file at dllPath is missing, nothing is loaded, cardData stays null and no worker
	 * starts, so the native methods and the track status getters cannot be used.
	 */
	public long loadLibrary()
	{
		File f = new File(dllPath);
		if(f.exists())
		{
			// doPrivileged lets the load, the cardData allocation and the worker start use the
			// applet's own permissions, whatever code called in.
			AccessController.doPrivileged(
				new PrivilegedAction() 
				{
					public Object run() {
						System.load(f.getAbsolutePath());
						cardData = new JMTMSRData();
						lastStatus = -1;
						if (startWorker()) {
							return 1;
						}
						System.out.println(dllPath+"does not exist. Cannot run Applet. ");
						return 0;
					}
				}
			);
		}
		
		return 0;
	}
	
	/**
	 * A call while a worker exists does nothing, which is why start after init does not create a
	 * second thread; it returns true either way.
	 */
	public boolean startWorker() {
		
	    File f = new File(dllPath);
	    if(f.exists() && worker == null) {
	    	worker = new Thread() 
	    	{
	    		public void run()
	    		{
	    			// active is read once here, so later changes do not stop a running loop; if it
	    			// is already true, the loop polls DataChangedEventNotify once and exits.
	    			boolean localActive = JMTMSRData.active;
	    			try 
	    			{
	    				do {
	    					if(Thread.interrupted()) 
	    					{
	    						break;
	    					}
	    					// A nonzero result means new swipe data is waiting; clearing first
	    					// keeps any field the native call does not set from showing the
	    					// previous card's value.
	    					int result = (int)DataChangedEventNotify();
	    					if(localActive == false)
	    					{
		    					if ( result != 0) {
		    						clearCardData();
		    						GetCardData( cardData );
		    						publishCardData();
		    					}
	    					}
	    					else 
	    					{
	    						break;
	    					}

	    					// Sets the poll period to about 200 ms plus native call time; an
	    					// interrupt during the sleep throws and ends the thread through the
	    					// catch below.
	    					Thread.sleep(200);

	    					// For the first five passes in total, this re-sends the previous
	    					// status and sets lastStatus to -1, so the check below also sends the
	    					// current one. Example: with the reader connected, pass two sends
	    					// "Reader Connected." here, resets to -1, then GetCRStatus returns 1,
	    					// which differs, so it is sent again.
	    					if (connectAttempts < 5) {
	    				    	notifyStatus();
	    						connectAttempts++;
	    						lastStatus = -1;
	    					}

	    					crStatus = GetCRStatus();
	    					if (lastStatus != crStatus) {
	    						lastStatus = crStatus;
	    						// notifyStatus calls the page directly, so a script error here
	    						// escapes run, where only InterruptedException is caught, and
	    						// polling ends.
	    						notifyStatus();
	    					}
	    					// DeviceReady waits for the first poll that reports status 1, which
	    					// notifyStatus treats as connected.
	    					if (readyPending && lastStatus == 1) {
	    						deviceReady();
	    						readyPending = false;
	    					}

	    				} while (localActive == false);
	    			} 
	    			catch (InterruptedException e) 
	    			{
	    				System.out.println("Worker Thread Got InterruptedException!");
	    			}
	    		}
	    	};

	    	worker.start();

	    }

	    return true;
	}
	
	public void start() {
		startWorker();
	}
	
	/**
	 * Stopping clears the reference so the next start can create a fresh thread; destroy repeats
	 * the same steps at teardown.
	 */
	public void stop() {
		
	    if (worker != null && worker.isAlive()) {
	        worker.stop();
	        worker = null;
	    }
	}
	
	public void destroy() {
		if (worker != null && worker.isAlive()) {
	        worker.stop();
	        worker = null;
		}
	}
	
	/**
	 * For names matched by isVista or isWindowsNT, the path is the system32 folder under the
	 * WinDir environment value; for any other name it is the bare file name, resolved against the
	 * working directory.
	 */
	private void initPaths () {
		
	    String winDir = System.getenv("WinDir");
	    String dllLoc = "";

	    if (isVista() || isWindowsNT()) {

	        dllLoc = winDir+"\\system32\\";

	    }

		dllPath = dllLoc+"MTHIDMCR.DLL";
		String codebase = this.getCodeBase().toString();

		downloadIfMissing(codebase+"MTHIDMCR.DLL", dllPath);
	}
	
	/**
	 * An existing file at dest is used as is and never refreshed.
	 */
	private void downloadIfMissing(final String src, final String dest) {

		File file = new File(dest);
		if(file.exists())
		{
			return;
		}

		AccessController.doPrivileged(
				new PrivilegedAction() 
				{
					public Object run() 
					{
						boolean localActive = JMTMSRData.active;
						try {
							try {
								URL url = new URL(src);

								url.openConnection();

								// Copy resource to local file, under another name until it is whole
								File part = new File(dest + ".part");
								// Both streams close before renameTo runs, so the file is complete
								// and released when it is moved into place; the copy reads one
								// byte per call.
								try (InputStream is = url.openStream();
									FileOutputStream fos = new FileOutputStream(part)) {

								int oneChar;

								while ((oneChar = is.read()) != -1) {
									fos.write(oneChar);
									// If active was already true when the download began, the copy
									// stops after its first byte and returns before the rename,
									// leaving only the .part file and no library at dest.
									if (localActive == true)
									{
										return null;
									}
								}
								}
								// dest exists only after this rename, so a cut-off copy never
								// passes the exists checks. Failures below are only printed, and
								// loadLibrary then finds no file.
								part.renameTo(file);
							} catch (MalformedURLException mue) {
								System.out.println(mue.toString());
							} catch (IOException ioe) {
								System.out.println(ioe.toString());
								ioe.printStackTrace();
							}
						} catch (Exception e) {
							 System.out.println(e.toString());
							 e.printStackTrace();
						}
		                return null;
					}
				}
				);
	}
	
	private boolean isVista() {
	    return (System.getProperty("os.name").indexOf("Vista") >= 0);
	}
	
	final void deviceReady () {
		String[] s ={"READY"};
		window.call("DeviceReady",s);
	}
	
	private boolean isWindowsNT() {
	    String ntName = System.getProperty("os.name");
	    // Matches by substring of os.name; for example "Windows XP" or "Windows 2000" match, while
	    // a name containing none of NT, 2000, 2003 or XP does not.
	    return (ntName.indexOf("NT") >= 0 || ntName.indexOf("2000") >= 0 || ntName.indexOf("2003") >= 0 || ntName.indexOf("XP") >= 0);
	    }
	
	/**
	 * s has one element, so the loop appends it once and the active check cannot change the
	 * result; the return equals the native reply, which SetResults also receives.
	 */
	public String SendCmdStrWithLength( String pszCmdWithLen ) {
		String[] s ={"NO DATA"};
		s[0] = USBSwipe_Command( pszCmdWithLen, 1 );
		window.call("SetResults", s);
		StringBuffer szStringBuf = new StringBuffer();
		for (int i = 0; i < s.length; i++) {
			szStringBuf.append(s[i]); 
			if(JMTMSRData.active == true) break;
		}
		return szStringBuf.toString();
	}
	
	/**
	 * Works like SendStrCmd, except that while the static toggle is set, each call flips
	 * JMTMSRData.active after building the reply; the flip reaches only workers or downloads
	 * started afterwards.
	 */
	public String SendCmdStr( String pszCmdWithLen ) {
		String[] s ={"NO DATA"};
		s[0] = USBSwipe_Command( pszCmdWithLen, 0 );
		window.call("SetResults", s);
		StringBuffer szStringBuf = new StringBuffer();
		for (int i = 0; i < s.length; i++) {
			szStringBuf.append(s[i]); 
			if(JMTMSRData.active == true) break;
		}
		String szCommandResponseReturn = szStringBuf.toString();
		
		if(toggle == true)
		{
			JMTMSRData.active = !JMTMSRData.active;
		}
		return szCommandResponseReturn;
	}
	
	/**
	 * Reads the value left by the last GetCardData; cardData is null until the library loads.
	 */
	public String GetTrack1DecodeStatus() {
		return Long.toString( cardData.ulTrack1Status );
	}
	
	public String GetTrack2DecodeStatus() {
		return Long.toString( cardData.ulTrack2Status );
	}
	
	public String GetTrack3DecodeStatus() {
		return Long.toString( cardData.ulTrack3Status );
	}
	
	public static boolean toggle = false;
	public String SendStrCmd( String pszCommand ) {
		String[] s ={"NO DATA"};
		s[0] = USBSwipe_Command( pszCommand, 0 );
		window.call("SetResults", s);
		StringBuffer szStringBuf = new StringBuffer();
		for (int i = 0; i < s.length; i++) {
			szStringBuf.append(s[i]);
			if(JMTMSRData.active == true) 
			{
				break;
			}
		}
		String szCommandResponseStr = szStringBuf.toString();
		return szCommandResponseStr;
	}

	/**
	 * Used for card data callbacks: it skips the call when no window is set, and it logs instead
	 * of throwing if the page function fails.
	 */
	private void callJs ( String fnc, String... s) {
	    if (this.window == null) {
	        return;
	    }
	    try {
	        this.window.call(fnc,s);
	    }
	    catch (Exception e)    {
        System.out.println("Problem calling js function "+fnc+" with params "+s+ ":"+e );
    	}
	}
	
	/**
	 * Any status other than 1, including the -1 reset value, is shown as disconnected.
	 */
	final void notifyStatus () {
		String[] s ={"Reader Disconnected."};
	    if (lastStatus == 1 ) {
	    	s[0] = "Reader Connected.";
	    } 
	    window.call("SetCRStatus", s);
	}
	
	/**
	 * Strings become empty and counts zero; ulCardSwipeStatus and the three track status fields
	 * are left untouched, so they keep the previous read's values unless GetCardData replaces
	 * them.
	 */
	final void clearCardData()
	{
		if ( cardData == null ) {
			return;
		}
		cardData.strCardData = "";
		cardData.strDUKPTSessionID  = "";
		cardData.strDUKPTKSN  = "";
		cardData.strFirstName  = "";
		cardData.strLastName  = "";
		cardData.strPAN  = "";
		cardData.strYear  = "";
		cardData.strMonth  = "";
		cardData.strMPData  = "";
		cardData.strTrack1Data  = "";
		cardData.strTrack2Data  = "";
		cardData.strTrack3Data  = "";
		cardData.strTrack1MaskedData  = "";
		cardData.strTrack2MaskedData  = "";
		cardData.strTrack3MaskedData  = "";
		cardData.strSerialNumber  = "";
		cardData.strEncodeTypeStr  = "";
		
		cardData.ulReaderID  = 0;
		cardData.ulMPrintLen  = 0;
		cardData.ulMPStatus  = 0;
		cardData.ulSequenceNumber  = 0;
		cardData.ulTrack1Len  = 0;
		cardData.ulTrack2Len  = 0;
		cardData.ulTrack3Len  = 0;
		cardData.ulTrack1MaskedLen  = 0;
		cardData.ulTrack2MaskedLen  = 0;
		cardData.ulTrack3MaskedLen  = 0;
		cardData.ulEncodeType  = 0;
	}
	
	/**
	 * A read error stops after SetCardReadingError; otherwise each field goes to its own page
	 * setter, with null strings skipped and numbers always sent, and then all fields go as one
	 * record.
	 */
	final void publishCardData () {
		if ( cardData == null ) {
			return;
		}
		// Need to send a message to the JS core informing the card data update
		String s = "";
		// Card read event data
		String state = "";
		String trackData = "";
		String maskedCardData =  "";
		StringBuffer stringBuf = new StringBuffer( );
		if(cardData.ulCardSwipeStatus == 1)
		{
			this.callJs("SetCardReadingError");
			return;
		}

		// Card Data
		if (cardData.strTrack1Data != null)
		{
			// The three tracks are joined with no separator, so SetCardData and SetCardDataMsk
			// receive one string whose track boundaries are not marked.
			stringBuf.append(cardData.strTrack1Data);
		}
		if (cardData.strTrack2Data != null)
		{
			stringBuf.append(cardData.strTrack2Data);
		}
		if (cardData.strTrack3Data != null)
		{
			stringBuf.append(cardData.strTrack3Data);
		}
		trackData 	= stringBuf.toString();
		s += trackData;
		this.callJs("SetCardData",trackData );
		// Masked card data
		stringBuf.setLength(0);
		if (cardData.strTrack1MaskedData != null)
		{
			stringBuf.append(cardData.strTrack1MaskedData);
		}
		if (cardData.strTrack2MaskedData != null)
		{
			stringBuf.append(cardData.strTrack2MaskedData);
		}
		if (cardData.strTrack3MaskedData != null)
		{
			stringBuf.append(cardData.strTrack3MaskedData);
		}
		maskedCardData = stringBuf.toString();
		this.callJs("SetCardDataMsk",maskedCardData );
		if (cardData.strPAN != null) {
			this.callJs("SetPAN",cardData.strPAN);
		}// Card Number
		// Starts the record afresh, so the joined track text above is not part of it. The record
		// holds 25 fields, S1 to S25, joined by 24 pipes; a null string appears as the text null,
		// so every slot stays present. Example: PAN P with names F and L gives P|F|L| followed by
		// the month and the rest.
		s = cardData.strPAN + "|";											//S1
		if (cardData.strFirstName != null) {
			this.callJs("SetFirstName",cardData.strFirstName);
		}// First Name
		s += cardData.strFirstName + "|";									//S2
		if (cardData.strLastName != null) {
			this.callJs("SetLastName",cardData.strLastName);
		}// Last Name
		s += cardData.strLastName + "|";									//S3
		if (cardData.strMonth != null) {
			this.callJs("SetMonth",cardData.strMonth);
		}// Exp. Month
		s += cardData.strMonth + "|";										//S4
		if (cardData.strYear != null) {
			this.callJs("SetYear",cardData.strYear);
		}// Exp. Year
		s += cardData.strYear + "|";										//S5
		
        state	= Long.toString( cardData.ulTrack1Len );
		this.callJs("SetTrack1Len",state );
		s += state + "|";													//S6
		
        state	= Long.toString( cardData.ulTrack2Len );
		this.callJs("SetTrack2Len",state );
		s += state + "|";													//S7
		
        state	= Long.toString( cardData.ulTrack3Len );
		this.callJs("SetTrack3Len",state );
		s += state + "|";												//S8
		
        state	= Long.toString( cardData.ulTrack1MaskedLen );
		this.callJs("SetTrack1MskLen",state );
		s += state + "|";													//S9
        state	= Long.toString( cardData.ulTrack2MaskedLen );
		this.callJs("SetTrack2MskLen",state );
		s += state + "|";													//S10
        state	= Long.toString( cardData.ulTrack3MaskedLen );
		this.callJs("SetTrack3MskLen",state );
		s += state + "|";													//S11
		
		if (cardData.strTrack1Data != null) {
			this.callJs("SetTrk1Encrypted",cardData.strTrack1Data);
		}
		s += cardData.strTrack1Data + "|";									//S12
		if (cardData.strTrack2Data != null) {
			this.callJs("SetTrk2Encrypted",cardData.strTrack2Data );
		}
		s += cardData.strTrack2Data + "|";									//S13
		if (cardData.strTrack3Data != null) {
			this.callJs("SetTrk3Encrypted",cardData.strTrack3Data );
		}
		s += cardData.strTrack3Data + "|";									//S14
		
		if (cardData.strTrack1MaskedData != null) {
			this.callJs("SetTrack1MskData", cardData.strTrack1MaskedData );
		}
		s += cardData.strTrack1MaskedData + "|";							//S15
		if (cardData.strTrack2MaskedData != null) {
			this.callJs("SetTrack2MskData",cardData.strTrack2MaskedData );
		}
		s += cardData.strTrack2MaskedData + "|";						//S16
		if (cardData.strTrack3MaskedData != null) {
			this.callJs("SetTrack3MskData",cardData.strTrack3MaskedData );
		}
		s += cardData.strTrack3MaskedData + "|";					//S17
		
        state	= Long.toString( cardData.ulMPStatus );
		this.callJs("SetMPStatus",state );
		s += state + "|";																		//S18
		if (cardData.strMPData != null) {
			this.callJs("SetMPData",cardData.strMPData);
		}
		s += cardData.strMPData + "|";															//S19
		
        state	= Long.toString( cardData.ulMPrintLen );
		this.callJs("SetMPLen",state);
		s += state + "|";																		//S20
		if (cardData.strSerialNumber != null) {
			this.callJs("SetDeviceSN",cardData.strSerialNumber);
		}// Device Serial Number
		s += cardData.strSerialNumber + "|";													//S21
		
        state	= Long.toString(cardData.ulReaderID);
		s += state + "|";																		//S22
        this.callJs("SetReaderID",state);
		if (cardData.strEncodeTypeStr != null) {
			this.callJs("SetEncodeType",cardData.strEncodeTypeStr);
		}
		s += cardData.strEncodeTypeStr + "|";													//S23
		if (cardData.strDUKPTKSN != null) {
			this.callJs("SetDUKPTKSN",cardData.strDUKPTKSN);
		}
		s += cardData.strDUKPTKSN + "|";														//S24
		if (cardData.strDUKPTSessionID != null) {
			this.callJs("SetSessionID",cardData.strDUKPTSessionID);
		}
		s += cardData.strDUKPTSessionID;														//S25
		

		// Sent after every individual setter, so page code reacting to it sees the per-field
		// setters already applied.
		this.callJs("SetAllCardData",s);
	}

	/**
	 * Holder for one read's results, filled by GetCardData and read by publishCardData and the
	 * track status getters; one instance is reused for every swipe.
	 */
	class JMTMSRData
	{

	    public String strCardData;
	    public long ulReaderID;
	    public long ulEncodeType;
	    public long ulTrack1Len;
	    public long ulTrack2Len;
	    public long ulTrack3Len;
	    public String strTrack1Data;
	    public String strTrack2Data;
	    public String strTrack3Data;
	    public String strPAN;
	    public String strFirstName;
	    public String strLastName;
	    public String strYear;
	    public String strMonth;
	    public long ulSequenceNumber;
	    public long ulTrack1Status;
	    public long ulTrack2Status;
	    public long ulTrack3Status;
	    public String strSerialNumber;
	    public long ulTrack1MaskedLen;
	    public long ulTrack2MaskedLen;
	    public long ulTrack3MaskedLen;
	    public String strTrack1MaskedData;
	    public String strTrack2MaskedData;
	    public String strTrack3MaskedData;
		public long ulMPStatus;
		public long ulMPrintLen;
		public String strMPData;
		//DUKPT
		public String strDUKPTKSN;			/*DUKPT KSN data*/
		public String strDUKPTSessionID;	/*DUKPT Session ID data*/
		public long ulCardSwipeStatus;		
		public String strEncodeTypeStr;
		/**
		 * Shared by all instances; each worker and each download copies it when it starts, the
		 * command reply loops check it, and SendCmdStr flips it while toggle is set.
		 */
		public static boolean active = false;
	}
}
