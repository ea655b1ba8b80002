/*
 * Configures the DovilaApi SDK from per-device XML settings for one of two modes, whose codes are
 * MODE_3675 (0) and MODE_14700 (3). getConfigInfo and setConfigByArg parse the mobile block that
 * matches the device model into a MobileConfig and cache it per mode. autoConfig picks or probes a
 * mode, then doConfig pushes each setting to the SDK through small setters. Each setter either
 * calls DovilaApi directly or, once openDebugMode has supplied a class, calls a method of the same
 * name on that class by reflection. All state is static and shared: currentMode holds the mode
 * being tried, and doConfig copies it into activeMode only on success, which getConfigArgs checks
 * before returning settings. The builders at the end lay out command byte arrays, two of which
 * feed setResponseDelay and setResponsePreLength.
 */
package com.talbeno.cat.DovilaConfig;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import com.cylalix.dovila.sdk.DovilaApi;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/************************************
 * 该类提供外部调用适配SDK的函数
 * 
 ***********************************/
public class DovilaConfig extends Activity
{
    /**
     * Success code returned by doConfig and by both autoConfig overloads; failures use the private
     * codes below, or NOT_CONFIGURED when doConfig stops at a failed setter.
     */
    public static final int RESULT_OK = 1;
    
    //配置结果码之参数错误
    //autoConfig的mode参数非3675/14700时返回
    private static final int RESULT_ERR_PARAM = -2;
    
    //尚未进行配置，或配置失败后重置为-1
    private static final int NOT_CONFIGURED = -1;
    
    //配置结果码之配置失败
    private static final int RESULT_FAILED = 2;
    
    //当前配置状态DovilaConfig标识符
    private static int activeMode = NOT_CONFIGURED;
    
    /**
     * Set and cleared only by openDebugMode and shutdownDebugMode, always together with
     * debugClass; every setter reads it to choose between DovilaApi and reflection on debugClass.
     */
    private static boolean debugMode = false;
    private static boolean isOpenDebugMode(){return debugMode;}
    
    /**
     * Class whose declared methods the setters look up by name and invoke with the Class object
     * itself as receiver; it is null outside debug mode.
     */
    private static Class debugClass = null;
    
    /**
     * Mode being configured or probed. It is written before doConfig runs so that a successful
     * doConfig can copy it into activeMode; getConfigArgs uses it to choose which asset to read.
     */
    private static int currentMode = 0;
    
    /**
     * Per-mode cache of the last parsed MobileConfig. getConfigInfo overwrites it from the asset
     * on every call and setConfigByArg from a supplied string; autoConfig(int, Context) reuses it
     * when non-null and parses only when it is null.
     */
    private static MobileConfig config3675 = null;
    private static MobileConfig config14700 = null;
    
    
    //autoConfig方法的mode表示的定数
    private static final int MODE_3675 = 0;
    private static final int MODE_14700 = 3;
    
    
    /**
     * 根据mode读取对应的mobileConfig配置并进行配置。
     *
     * @param mode 0:3675，3：14700
     *
     * @return 配置成功返回：RESULT_OK；mode错误返回：RESULT_ERR_PARAM；失败返回：RESULT_FAILED
     * @exception IOException,ParserConfigurationException,SAXException 读取配置文件出错
     */
    public static int autoConfig(int mode, Context context)
            throws IOException, ParserConfigurationException, SAXException
    {
        // Taken from the cache when present, otherwise parsed from the asset; stays null when no
        // mobile block matches Build.MODEL, which ends in RESULT_FAILED below.
        MobileConfig config = null; // 设置的参数
        
        if (mode == MODE_3675)
        {
            Log.d("DovilaConfig", "autoConfig 3675!");
            if(config3675 == null)
            {
                config = getConfigInfo(mode, context);
            }
            else
            {
                config = config3675;
            }
        }
        else if(mode == MODE_14700)
        {
            Log.d("DovilaConfig", "autoConfig 14700!");
            if(config14700 == null)
            {
                config = getConfigInfo(mode, context);
            }
            else
            {
                config = config14700;
            }
        }
        else
        {
        	activeMode = NOT_CONFIGURED;
        	return RESULT_ERR_PARAM;
        }
        currentMode = mode;
        
        // 设置读取的超时时间为 1000ms
        DovilaApi.setTimeOut(1000);
        
        if (config != null)
        {
            // doConfig's result is returned as is, so a failed setter yields NOT_CONFIGURED (-1)
            // rather than RESULT_FAILED and leaves activeMode unchanged. The finally block runs
            // after doConfig returns, so the read timeout ends at 3000 ms even though doConfig
            // last set it from the config's Timeout.
            try
            {
               return doConfig(config);
            }
            catch (Exception e)
            {
                // Reached when a setting is neither "n" nor an integer string, since
                // Integer.valueOf then throws NumberFormatException from doConfig's condition; the
                // call falls through to RESULT_FAILED.
                e.printStackTrace();
            } finally
            {
              // 将读取的超时时间设置为 3000ms
                DovilaApi.setTimeOut(3000);
            }
        }
        else
        {
            // 将读取的超时时间设置为 3000ms
            DovilaApi.setTimeOut(3000);
        }
        // Reached on a null config or a caught exception; both clear activeMode.
        activeMode = NOT_CONFIGURED;
        return RESULT_FAILED;
    }

    /**
     * Probes MODE_14700 first, then MODE_3675, and configures the first mode whose changeBaudrate
     * returns true. MODE_3675 is tried only when the MODE_14700 block's _support_3675_only is "s"
     * or "S", so a missing MODE_14700 block also rules it out; it also needs a SampleRate other
     * than "n". If neither probe succeeds, the SDK is re-initialised for MODE_14700 at 44100 and
     * RESULT_FAILED is returned. Both assets are re-parsed here, which replaces both caches.
     */
    public static int autoConfig(Context context) throws IOException, ParserConfigurationException, SAXException
    {
    	//14700配置中_support_3675_only为"s"时才尝试3675
    	boolean allow3675Probe = false;
    	
        String model = Build.MODEL;
        MobileConfig configInfo = getConfigInfo(MODE_14700, context);
        
        //先使用14700试连
        if(configInfo != null)
        {
        	allow3675Probe = "s".equals(configInfo.getSupport3675Only().toLowerCase());
            // Example: SampleRate "n" gives 44100, and "48000" gives 48000. doConfig's
            // setSampleRate later applies the same string again.
            String recorderFreq = !"n".equals(configInfo.getSampleRate()) ? configInfo.getSampleRate() :"44100";
            int iRecorderFreq = Integer.valueOf(recorderFreq).intValue();
            
            DovilaApi.initSDK(MODE_14700, iRecorderFreq);
            // Only a true result leads to doConfig; on false the code falls through to the
            // MODE_3675 probe.
            if(DovilaApi.changeBaudrate(MODE_14700))
            {
            	currentMode = MODE_14700;
            	return doConfig(configInfo);
            }
        }
        
        //再使用3675进行试连
        configInfo = getConfigInfo(MODE_3675, context);
        if(allow3675Probe && configInfo != null && !"n".equals(configInfo.getSampleRate()))
        {
            int iRecorderFreq = Integer.valueOf(configInfo.getSampleRate()).intValue();
            
            DovilaApi.initSDK(MODE_3675, iRecorderFreq);
            if(DovilaApi.changeBaudrate(MODE_3675))
            {
            	currentMode = MODE_3675;
            	return doConfig(configInfo);
            }
        }
        
        // Leaves the SDK initialised in MODE_14700 at 44100 whenever no probe succeeds.
        DovilaApi.initSDK(MODE_14700, 44100);
        activeMode = NOT_CONFIGURED;
        return RESULT_FAILED;
    }

    /**
     * Applies settings in a fixed order through a short-circuit && chain. A value of "n" skips its
     * setter, and the first setter that returns false stops the chain, with earlier settings
     * already applied and NOT_CONFIGURED returned. ResponseDelayFir goes through the same
     * setResponseDelay inside the chain, with the prefix still on. Results and exceptions of the
     * later ResponseDelay and ResponsePreLength sends are ignored. A non-numeric value other than
     * "n" throws NumberFormatException to the caller.
     */
    protected static int doConfig(MobileConfig config)
    {
        int ret = NOT_CONFIGURED;
        // 值为"n"的参数跳过不设置
        if ((config.getMinAmplitude().equals("n") || setMinAmplitude(Integer
                .valueOf(config.getMinAmplitude())))
                && (config.getPcmBuffer().equals("n") || setPCMBuffer(Integer
                        .valueOf(config.getPcmBuffer())))
                && (config.getSampleRate().equals("n") || setSampleRate(Integer
                        .valueOf(config.getSampleRate())))
                && (config.getResponseDelayFir().equals("n") || setResponseDelay(Integer
                        .valueOf(config.getResponseDelayFir())))
                && (config.getTimeout().equals("n") || setTimeout(Integer.valueOf(config
                        .getTimeout())))
                && (config.getPlayDelay().equals("n") || setPlayDelay(Integer.valueOf(config
                        .getPlayDelay())))
                && (config.getInitTrackArgs().equals("n") || setInitTrackArgs(Integer
                        .valueOf(config.getInitTrackArgs())))
                && (config.getMaxAmplitude().equals("n") || setMaxAmplitude(Integer
                        .valueOf(config.getMaxAmplitude())))
                && (config.getPreLength().equals("n") || setPreLength(Integer
                        .valueOf(config.getPreLength())))
                && (config.getEndLength().equals("n") || setEndLength(Integer
                        .valueOf(config.getEndLength()))))
        {
        	try
        	{
        		//关闭命令报头，并将响应参数发送两次
        		DovilaApi.setCmdPrefix(false);
        		DovilaApi.setTimeOut(200);
        		for(int i = 0; i < 2; i++)
        		{
        			if (!config.getResponseDelay().equals("n"))
                        setResponseDelay(Integer.valueOf(config.getResponseDelay()));
                    if (!config.getResponsePreLength().equals("n"))
                        setResponsePreLength(Integer.valueOf(config.getResponsePreLength()));
                
        		}
        	}catch(Exception ex)
        	{
        		
        	}
        	finally
        	{
        		// The prefix is restored even when sending throws. The timeout goes back to the
        		// configured Timeout, or 3000 ms when it is "n".
        		DovilaApi.setCmdPrefix(true);
        		DovilaApi.setTimeOut(config.getTimeout().equals("n") ? 3000 : Integer.valueOf(config.getTimeout()));
        	}
        	
            // Reached even when every send inside the loop failed.
            ret = RESULT_OK;
            activeMode = currentMode;
        }
        return ret;
    }

    /**
     * Always reads the MODE_3675 asset. The value comes from the version element's version
     * attribute, and the "" + concatenation turns a missing one into the text "null".
     */
    public static String getConfigVersion(Context context) throws IOException,
            ParserConfigurationException, SAXException
    {
        AssetManager assetManager = context.getAssets();
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setNamespaceAware(true);
        SAXParser sp = spf.newSAXParser();
        XMLReader xr = sp.getXMLReader();
        MobileConfigHandler handler = new MobileConfigHandler();
        xr.setContentHandler(handler);
        xr.parse(new InputSource(assetManager.open("mobileConfig3675.xml")));
        return "" + handler.getVersion();
    }

    /**
     * Parses the mode's asset with a fresh namespace-aware SAX parser, so the handler receives
     * local element names, then stores the result in that mode's cache and returns it. The result
     * is null when no mobile block's model attribute equals Build.MODEL; any other mode returns
     * null without touching either cache.
     */
    public static MobileConfig getConfigInfo(int mode, Context context)
            throws IOException, ParserConfigurationException, SAXException
    {
        AssetManager assetManager = context.getAssets();
        if(mode == MODE_3675)
        {
	
	        SAXParserFactory spf = SAXParserFactory.newInstance();
	        spf.setNamespaceAware(true);
	        SAXParser sp = spf.newSAXParser();
	        XMLReader xr = sp.getXMLReader();
	        MobileConfigHandler handler = new MobileConfigHandler();
	        xr.setContentHandler(handler);
	        xr.parse(new InputSource(assetManager.open("mobileConfig3675.xml")));
	
	        config3675 = handler.getConfig();
	        
	        return config3675;
        }
        else if(mode == MODE_14700)
        {
        	SAXParserFactory spf = SAXParserFactory.newInstance();
        	spf.setNamespaceAware(true);
	        SAXParser sp = spf.newSAXParser();
	        XMLReader xr = sp.getXMLReader();
	        MobileConfigHandler handler = new MobileConfigHandler();
	        xr.setContentHandler(handler);
	        xr.parse(new InputSource(assetManager.open("mobileConfig14700.xml")));
	
	        config14700 = handler.getConfig();
	        
	        return config14700;
        }
        
        // Only modes other than the two above reach this log line.
        Log.d("DovilaConfig", "getConfigInfo finish...");
        
        return null;
    }

    /**
     * Builds the string from a fixed prefix and VersionInfo.VERSION_TAG.
     */
    public static String getVersion()
    {
        return "V1.00.00." + VersionInfo.VERSION_TAG;
    }

    /**
     * Each int setter below follows this shape: it returns true unless the SDK call or the
     * reflective call throws, in which case it prints the stack trace and returns false, which
     * stops doConfig's chain.
     */
    private static boolean setMinAmplitude(int MinAmplitude)
    {
        boolean ret = true;
        try
        {
            if (!isOpenDebugMode())
                DovilaApi.setMinAvailableAmplitude(MinAmplitude);
            else if (debugMode)
                debugClass.getDeclaredMethod("setMinAvailableAmplitude", int.class).invoke(
                        debugClass, MinAmplitude);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    private static boolean setPCMBuffer(int PCMBuffer)
    {
        boolean ret = true;
        try
        {
            if (!isOpenDebugMode())
            {
                DovilaApi.setInitBufferArgs(PCMBuffer);
                // The audio is torn down and re-initialised in that order, after the buffer size
                // is stored, on both the SDK path and the reflective path.
                DovilaApi.uninitAudio();
                DovilaApi.initAudio();
            }
            else if (debugMode)
            {
                debugClass.getDeclaredMethod("setInitBufferArgs", int.class).invoke(debugClass,
                        PCMBuffer);
                debugClass.getDeclaredMethod("uninitAudio").invoke(debugClass);
                debugClass.getDeclaredMethod("initAudio").invoke(debugClass);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    private static boolean setSampleRate(int SampleRate)
    {
        boolean ret = true;
        try
        {
            if (!isOpenDebugMode())
                DovilaApi.changeSampleRate(SampleRate);
            else if (debugMode)
                debugClass.getDeclaredMethod("changeSampleRate", int.class).invoke(debugClass,
                        SampleRate);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    /**
     * Fills a 7-byte frame with byte 3 set to 0 and sends it through transCommand into a 7-byte
     * reply buffer. Unlike the plain setters, false is the default, so an exception also yields
     * false.
     */
    private static boolean setResponseDelay(int ResponseDelay)
    {
        System.out.println("call setResponseDelay(" + ResponseDelay + ")");
        boolean ret = false;
        try
        {
            byte[] cmd = new byte[7];
            byte[] res = new byte[7];
            fillSetResponseDelayCommand(cmd, 0, ResponseDelay);
            int len = 0;
            if (!isOpenDebugMode())
            {
                len = DovilaApi.transCommand(cmd, cmd.length, res);
            }
            else if (isOpenDebugMode())
            {
                len = (Integer) debugClass.getDeclaredMethod("transCommand", byte[].class,
                        int.class, byte[].class).invoke(debugClass, cmd, cmd.length, res);
            }
            // A positive reply length is the only sign of success; zero or a negative value leaves
            // false.
            if (len > 0)
                ret = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Same exchange as setResponseDelay, but it sends the frame from buildResponsePreLengthCommand
     * and uses a 260-byte reply buffer.
     */
    private static boolean setResponsePreLength(int ResponsePreLength)
    {
        System.out.println("call setResponsePreLength(" + ResponsePreLength + ")");
        boolean ret = false;
        byte[] res = new byte[260];
        byte[] cmd = buildResponsePreLengthCommand(ResponsePreLength);
        try
        {
            int len = 0;
            if (!isOpenDebugMode())
            {
                len = DovilaApi.transCommand(cmd, cmd.length, res);
            }
            else if (isOpenDebugMode())
            {
                len = (Integer) debugClass.getDeclaredMethod("transCommand", byte[].class,
                        int.class, byte[].class).invoke(debugClass, cmd, cmd.length, res);
            }
            if (len > 0)
                ret = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Applies the Timeout setting in the middle of the chain; doConfig restores the same value in
     * its finally block after the 200 ms phase.
     */
    private static boolean setTimeout(int Timeout)
    {
        boolean ret = true;
        try
        {
            if (!isOpenDebugMode())
                DovilaApi.setTimeOut(Timeout);
            else if (debugMode)
                debugClass.getDeclaredMethod("setTimeOut", int.class).invoke(debugClass,
                        Timeout);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    private static boolean setPlayDelay(int PlayDelay)
    {
        boolean ret = true;
        try
        {
            if (!isOpenDebugMode())
                DovilaApi.setPlayDelay(PlayDelay);
            else if (debugMode)
                debugClass.getDeclaredMethod("setPlayDelay", int.class).invoke(debugClass,
                        PlayDelay);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    /**
     * As in setPCMBuffer, audio is re-initialised after the argument is stored.
     */
    private static boolean setInitTrackArgs(int InitTrackArgs)
    {
        boolean ret = true;
        try
        {
            if (!isOpenDebugMode())
            {
                DovilaApi.setInitTrackBufferArgs(InitTrackArgs);
                DovilaApi.uninitAudio();
                DovilaApi.initAudio();
            }
            else if (debugMode)
            {
                debugClass.getDeclaredMethod("setInitTrackBufferArgs", int.class).invoke(
                        debugClass, InitTrackArgs);
                debugClass.getDeclaredMethod("uninitAudio").invoke(debugClass);
                debugClass.getDeclaredMethod("initAudio").invoke(debugClass);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    private static boolean setMaxAmplitude(int MaxAmplitude)
    {
        boolean ret = true;
        try
        {
            if (!isOpenDebugMode())
                DovilaApi.setMaxAmplitude(MaxAmplitude);
            else if (debugMode)
                debugClass.getDeclaredMethod("setMaxAmplitude", int.class).invoke(debugClass,
                        MaxAmplitude);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    /**
     * The SDK path calls setEndLength2, while the reflective path looks up setEndLength, so a
     * debug class must declare that name or this setter returns false.
     */
    private static boolean setEndLength(int EndLength)
    {
        boolean ret = true;
        try
        {
            if (!isOpenDebugMode())
                DovilaApi.setEndLength2(EndLength);
            else if (debugMode)
                debugClass.getDeclaredMethod("setEndLength", int.class).invoke(debugClass,
                        EndLength);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    /**
     * The SDK path calls setPreLength2, while the reflective path looks up setPreLength, which a
     * debug class must declare.
     */
    private static boolean setPreLength(int PreLength)
    {
        boolean ret = true;
        try
        {
            if (!isOpenDebugMode())
                DovilaApi.setPreLength2(PreLength);
            else if (debugMode)
                debugClass.getDeclaredMethod("setPreLength", int.class).invoke(debugClass,
                        PreLength);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    /**
     * From this call until shutdownDebugMode, every setter and every transCommand call goes to
     * debugClass by reflection. A method the class does not declare makes getDeclaredMethod throw,
     * and the setter reports false.
     */
    public static void openDebugMode(Class debugClass)
    {
        DovilaConfig.debugMode = true;
        DovilaConfig.debugClass = debugClass;
    }

    public static void shutdownDebugMode()
    {
        DovilaConfig.debugMode = false;
        DovilaConfig.debugClass = null;
    }

    /**
     * Returns null until a doConfig has succeeded. Otherwise it re-parses the asset for
     * currentMode, so the values come from the asset rather than from a config supplied through
     * setConfigByArg, and it lists eight settings at the indexes noted. ResponseDelay,
     * ResponsePreLength, PreLength and EndLength are not included.
     */
    public static String[] getConfigArgs(Context context) throws IOException,ParserConfigurationException, SAXException
    {
    	String[] arrArgs;
    	if(activeMode != NOT_CONFIGURED)
    	{
    		if(currentMode == MODE_3675)
    		{
    			MobileConfig config = getConfigInfo(MODE_3675, context);
    			arrArgs = new String[]{
                config.getMinAmplitude(),     //0
                config.getPcmBuffer(),        //1
                config.getSampleRate(),       //2
                config.getResponseDelayFir(), //3
                config.getTimeout(),          //4
                config.getPlayDelay(),        //5
                config.getInitTrackArgs(),    //6
                config.getMaxAmplitude()      //7
            	};
    		}
    		else
    		{
    			MobileConfig config = getConfigInfo(MODE_14700, context);
    			arrArgs = new String[]{
    				config.getMinAmplitude(),     //0
                    config.getPcmBuffer(),        //1
                    config.getSampleRate(),       //2
                    config.getResponseDelayFir(), //3
                    config.getTimeout(),          //4
                    config.getPlayDelay(),        //5
                    config.getInitTrackArgs(),    //6
                    config.getMaxAmplitude()      //7
    			};
    		}
    	}
    	else
    		arrArgs = null;
    	
    	return arrArgs;
    }

    /**
     * Parses XML text from the caller and caches the matching block for the given mode; the cache
     * becomes null when no block matches Build.MODEL. currentMode is written before the mode
     * check, for any value. When the block's immediate text is exactly "true", autoConfig(int,
     * Context) runs at once on the config just cached, and its result is discarded.
     */
    public static void setConfigByArg(String fileString, int mode, Context context) throws IOException,ParserConfigurationException, SAXException
    {
    	SAXParserFactory spf = SAXParserFactory.newInstance();
    	spf.setNamespaceAware(true);
    	SAXParser sp = spf.newSAXParser();
    	XMLReader xr = sp.getXMLReader();
    	MobileConfigHandler handler = new MobileConfigHandler();
    	xr.setContentHandler(handler);
    	StringReader reader = new StringReader(fileString);
		xr.parse(new InputSource(reader));
		
		DovilaConfig.currentMode = mode;
		if(mode == MODE_3675)
		{
			config3675 = handler.getConfig();
			if(config3675 != null && "true".equals(config3675.getImmediate()))
				autoConfig(mode, context);
		}
		else if(mode == MODE_14700)
		{
			config14700 = handler.getConfig();
			if(config14700 != null && "true".equals(config14700.getImmediate()))
				autoConfig(mode, context);
		}
	}

	/**
	 * Prints 0 to standard output and returns.
	 */
	public static void main(String[] args)
	{
		System.out.print(0);

	}
	
	 /**
	  * Seven-byte frame: five fixed leading bytes, then the value big-endian in bytes 5 and 6.
	  * Example: 300 gives 0x01, 0x2C. 200 gives 0x00, 0xC8 on either branch, since the split only
	  * changes the result from 256 up; bits above 16 are dropped.
	  */
	 public static byte[] buildResponseDelayCommand(int delay){
	    	byte[] cmd = new byte[7];
	    	cmd[0] = (byte)0xF0;
	    	cmd[1] = (byte)0xC6;
	    	cmd[2] = (byte)0x00;
	    	cmd[3] = (byte)0x00;
	    	cmd[4] = (byte)0x02;
	    	if(delay < 255){
	    		cmd[5] = (byte)0;
	    		cmd[6] = (byte)delay;
	    	}else{
	    		cmd[5] = (byte)((delay >> 8) & 0xff);
	    		cmd[6] = (byte)(delay & 0xff);
	    	}
	    	return cmd;
	    }
	 
	 /**
	  * Same layout as buildResponseDelayCommand, with a different second byte;
	  * setResponsePreLength sends the result.
	  */
	 public static byte[] buildResponsePreLengthCommand(int preLength){
	    	byte[] cmd = new byte[7];
	    	cmd[0] = (byte)0xF0;
	    	cmd[1] = (byte)0xC7;
	    	cmd[2] = (byte)0x00;
	    	cmd[3] = (byte)0x00;
	    	cmd[4] = (byte)0x02;
	    	if(preLength < 255){
	    		cmd[5] = (byte)0;
	    		cmd[6] = (byte)preLength;
	    	}else{
	    		cmd[5] = (byte)((preLength >> 8) & 0xff);
	    		cmd[6] = (byte)(preLength & 0xff);
	    	}
	    	return cmd;
	    }
	 
	 /**
	  * Writes the same frame as buildResponseDelayCommand into buf from index 0, except that byte
	  * 3 takes the low byte of offset; buf must hold at least seven bytes. setResponseDelay passes
	  * 0, which makes the two frames identical.
	  */
	 private static void fillSetResponseDelayCommand(byte[] buf, int offset, int delay){
	    	buf[0] = (byte)0xF0;
	    	buf[1] = (byte)0xC6;
	    	buf[2] = (byte)0x00;
	    	buf[3] = (byte)offset;
	    	buf[4] = (byte)0x02;
	    	if(delay < 255){
	    		buf[5] = (byte)0;
	    		buf[6] = (byte)delay;
	    	}else{
	    		buf[5] = (byte)((delay >> 8) & 0xff);
	    		buf[6] = (byte)(delay & 0xff);
	    	}
	    }    
	 /**
	  * Prepends a five-byte header whose last byte is data's length cast to byte, then copies
	  * data. Example: 3 data bytes give an 8-byte array with byte 4 equal to 3, while 300 bytes
	  * would store 44 there.
	  */
	 public static byte[] buildErrorRateTestCommand(byte[] data){
	    	byte[] cmd = new byte[5 + data.length];
	    	cmd[0] = (byte)0xF0;
	    	cmd[1] = (byte)0xC3;
	    	cmd[2] = (byte)0x00;
	    	cmd[3] = (byte)0x00;
	    	cmd[4] = (byte)data.length;
	    	
	    	for(int i = 0; i < data.length; ++i){
	    		cmd[5+i] = data[i];
	    	}
	    	return cmd;
	    }
}
