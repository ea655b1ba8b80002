/*
 * Holds one mobile block's settings as the raw strings read from XML, one field per element, plus
 * the model attribute. Nothing is parsed or checked here. DovilaConfig converts the numeric
 * settings with Integer.valueOf when it uses them and treats "n" as a setting to skip, so each of
 * those must be "n" or an integer string. Fields stay null until MobileConfigHandler sets them
 * from an element, and the handler creates a fresh instance for each matching block.
 */
package com.talbeno.cat.DovilaConfig;

public class MobileConfig
{
    private String factory;
    /**
     * Copied from the mobile element's model attribute, which matched Build.MODEL.
     */
    private String model;
    private String minAmplitude;
    private String pcmBuffer;
    /**
     * Also passed to DovilaApi.initSDK by autoConfig(Context) while probing.
     */
    private String sampleRate;
    /**
     * Sent by doConfig inside its setter chain, with the command prefix on, before responseDelay.
     */
    private String responseDelayFir;
    /**
     * Milliseconds for DovilaApi.setTimeOut, used both in the chain and when doConfig restores the
     * timeout after the 200 ms phase.
     */
    private String timeout;
    private String playDelay;
    private String initTrackArgs;
    /**
     * Read from the MODE_14700 block: "s" or "S" lets autoConfig(Context) probe MODE_3675.
     */
    private String support3675Only;
    private String maxAmplitude;
    /**
     * Sent twice after the chain with the prefix off and a 200 ms timeout; a failed send does not
     * fail the configuration.
     */
    private String responseDelay;
    private String responsePreLength;
    private String preLength;
    private String endLength;
    /**
     * Exactly "true" makes setConfigByArg run autoConfig right away. The handler sets it from an
     * immediate element whether or not that element sits inside the mobile block, as long as
     * config exists.
     */
    private String immediate;

    public String getFactory()
    {
        return factory;
    }

    public void setFactory(String factory)
    {
        this.factory = factory;
    }

    public String getModel()
    {
        return model;
    }

    public void setModel(String model)
    {
        this.model = model;
    }

    public String getMinAmplitude()
    {
        return minAmplitude;
    }

    public void setMinAmplitude(String minAmplitude)
    {
        this.minAmplitude = minAmplitude;
    }

    public String getPcmBuffer()
    {
        return pcmBuffer;
    }

    public void setPcmBuffer(String pcmBuffer)
    {
        this.pcmBuffer = pcmBuffer;
    }

    public String getSampleRate()
    {
        return sampleRate;
    }

    public void setSampleRate(String sampleRate)
    {
        this.sampleRate = sampleRate;
    }

    public String getResponseDelayFir()
    {
        return responseDelayFir;
    }

    public void setResponseDelayFir(String responseDelayFir)
    {
        this.responseDelayFir = responseDelayFir;
    }

    public String getTimeout()
    {
        return timeout;
    }

    public void setTimeout(String timeout)
    {
        this.timeout = timeout;
    }

    public String getPlayDelay()
    {
        return playDelay;
    }

    public void setPlayDelay(String playDelay)
    {
        this.playDelay = playDelay;
    }

    public String getInitTrackArgs()
    {
        return initTrackArgs;
    }

    public void setInitTrackArgs(String initTrackArgs)
    {
        this.initTrackArgs = initTrackArgs;
    }

    public String getSupport3675Only()
    {
        return support3675Only;
    }

    public void setSupport3675Only(String support3675Only)
    {
        this.support3675Only = support3675Only;
    }

    public String getMaxAmplitude()
    {
        return maxAmplitude;
    }

    public void setMaxAmplitude(String maxAmplitude)
    {
        this.maxAmplitude = maxAmplitude;
    }

    public String getResponseDelay()
    {
        return responseDelay;
    }

    public void setResponseDelay(String responseDelay)
    {
        this.responseDelay = responseDelay;
    }

    public String getResponsePreLength()
    {
        return responsePreLength;
    }

    public void setResponsePreLength(String responsePreLength)
    {
        this.responsePreLength = responsePreLength;
    }

    public String getPreLength()
    {
        return preLength;
    }

    public void setPreLength(String preLength)
    {
        this.preLength = preLength;
    }

    public String getEndLength()
    {
        return endLength;
    }

    public void setEndLength(String endLength)
    {
        this.endLength = endLength;
    }
    
    public String getImmediate()
    {
        return immediate;
    }

    public void setImmediate(String immediate)
    {
        this.immediate = immediate;
    }
}
