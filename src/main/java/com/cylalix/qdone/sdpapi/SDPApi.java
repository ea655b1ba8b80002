/*
 * Loads a city's business list and icons, and reports progress by sending numeric empty messages
 * to the caller's Handler. startProcess either reads the local cache when offline or fetches a
 * version string. The shared listener then routes each reader's result by reader ID: 6003 goes to
 * checkVersion, which downloads the list (6002) when the version changed and otherwise reads the
 * cache (6001). Both lists pass through ReadIcons, which publishes the list to AllBusiness, caches
 * it when online and starts icon loading (6004). readProxy and pending_version are shared between
 * these steps.
 */
package com.cylalix.qdone.sdpapi;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.cylalix.qd.upay.business.AllBusiness;
import com.cylalix.qd.upay.business.BusinessItem;
import com.cylalix.qd.upay.business.CategoryItem;
import com.cylalix.qd.upay.business.SharedPManager;
import com.cylalix.qd.upay.business.UpayBusinessData;
import com.cylalix.qdone.sdpmanager.impls.CacheBusinessFile;
import com.cylalix.qdone.sdpmanager.impls.ParseBusiness;
import com.cylalix.qdone.sdpmanager.impls.ParseIcons;
import com.cylalix.qdone.sdpmanager.impls.ParseVersion;
import com.cylalix.qdone.sdpmanager.impls.ReadBusinessFromLocal;
import com.cylalix.qdone.sdpmanager.impls.ReadBusinessFromRemote;
import com.cylalix.qdone.sdpmanager.impls.ReadBusinessFromRemoteQ;
import com.cylalix.qdone.sdpmanager.impls.ReadBusinessProxy;
import com.cylalix.qdone.sdpmanager.impls.ReadIcon;
import com.cylalix.qdone.sdpmanager.impls.ReadIconQ;
import com.cylalix.qdone.sdpmanager.impls.ReadVersion;
import com.cylalix.qdone.sdpmanager.impls.ReadVersionQ;
import com.cylalix.qdone.sdpmanager.interfaces.IDataParserListener;

import java.util.ArrayList;
import java.util.List;

public class SDPApi {
	
	private Context mContext; 
	private Handler notify_handler;

	private SdpBuilder sdp_builder;
	private ReadBusinessProxy readProxy = null;
	/**
	 * True when com.cylalix.qd.net.ResourceLoader can be loaded; in that case the Q reader
	 * variants are used instead of the plain ones.
	 */
	private boolean is_qdchttp = false;
	/**
	 * Set by isUpdatable, and written to preferences only after a downloaded list arrives
	 * non-null.
	 */
	private String pending_version = null;
	
	public SDPApi(Context context,SdpBuilder builder,Handler notifyHandler){
	    sdp_builder=builder;
	    mContext = context;
	    notify_handler =  notifyHandler;
	    try {
		Class.forName("com.cylalix.qd.net.ResourceLoader");
		is_qdchttp = true;
	    } catch (ClassNotFoundException e1) {
		is_qdchttp = false;
	    }	    
	}	
	
	/**
	 * Returns true for a non-empty version that differs, ignoring case, from the stored one, or
	 * when nothing is stored. The new version is stored only after the business list has been
	 * downloaded, so a failed download is retried on the next start.
	 */
	private boolean isUpdatable(String newVersion) {
		boolean result = false;
		if(!TextUtils.isEmpty(newVersion)){
			String upaydataVer = "";
			// A failed preference read leaves the stored version empty, so it counts as an update.
			try {
				upaydataVer = SharedPManager.getJsonVersion(mContext,sdp_builder.City);
			} catch (Exception e) {
			}
			if ( TextUtils.isEmpty(upaydataVer) || !upaydataVer.equalsIgnoreCase(newVersion) ) {
				result = true;
				pending_version = newVersion;
			}
		}
		return result;
	}
	
	/**
	 * Shared by all readers. onStartParse sends 2003 and onParseFaild sends 3002 whatever the
	 * reader ID, and IDs other than the four below are ignored.
	 */
	private IDataParserListener listener=new IDataParserListener() {		
			@Override
			public void onStartParse(int ReaderID) {
			    notify_handler.sendEmptyMessage(2003);
			}
			@Override
			public void onParseCompleted(Object objResult, int ReaderID) {
			    // The casts rely on each reader delivering a String for 6003 and a
			    // List<CategoryItem> for 6002 and 6001.
			    switch(ReaderID){
			    case 6003:
				String version = ((String)objResult);
				checkVersion(version);
				break;
			    case 6002:
				List<CategoryItem> list = (List<CategoryItem>)objResult;
				remoteReadBusiness(list);
				break;
			    case 6004:
				notify_handler.sendEmptyMessage(2005);
				break;
			    case 6001:
				List<CategoryItem> local_list = (List<CategoryItem>)objResult;
				ReadLocalBusiness(local_list);
				break;
			    }
			}
			@Override
			public void onParseFaild(int ReaderID) {
			    notify_handler.sendEmptyMessage(3002);
			}
	};
	//校验版本
	private void checkVersion(String version) {
	    // Either branch replaces readProxy, so the version reader is no longer referenced once the
	    // list read starts.
	    boolean need2update = isUpdatable(version);
	    if(need2update)
	    {
		ParseBusiness parseBusiness = new ParseBusiness(listener, 6002);
		if(!is_qdchttp)
		{
		    ReadBusinessFromRemote reader = new ReadBusinessFromRemote(BuildGetBusinessUrl(), parseBusiness);
		    readProxy = new ReadBusinessProxy(reader);
		}else
		{
		    ReadBusinessFromRemoteQ reader = new ReadBusinessFromRemoteQ(mContext,BuildGetBusinessUrl(), parseBusiness);
		    readProxy = new ReadBusinessProxy(reader);
		}
		
	    }else{
		//从本地获取
		ReadBusinessFromLocal readLocal = new ReadBusinessFromLocal(mContext,sdp_builder.City, sdp_builder.BusinessName, listener, 6001);
		readProxy = new ReadBusinessProxy(readLocal);
	    }
	    ReadProxyDo();
	}

	
	private void remoteReadBusiness(List<CategoryItem> list) {
		// A null list clears AllBusiness to an empty list and sends 3001. An empty list still
		// stores the version, and ReadIcons sends 2005 before 2004 is sent.
		if(list != null){
			ReadIcons(list);
			if(pending_version != null){
				try {
					SharedPManager.setJsonVersion(mContext,sdp_builder.City, pending_version);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			notify_handler.sendEmptyMessage(2004);
		}else{
			AllBusiness.setAllBusiness(null);
			notify_handler.sendEmptyMessage(3001);
		}
		
	}
	
	private void ReadIcons(List<CategoryItem> list){
		int list_size = list.size();
		if(list_size > 0)
		{
			AllBusiness.setAllBusiness(list);
			// Each category icon is added even if it is empty, followed by that category's
			// non-empty business icons. For example, two categories holding three businesses, one
			// with an empty icon, give 2 + 2 = 4 URLs.
			List<String> iconUrls=new ArrayList<String>();
			for (int j = 0; j < list_size; j++) {
				    CategoryItem item = list.get(j);
				    String icon = item.getIcon();
				    iconUrls.add(icon);
				    for (int k = 0; k < list.get(j).getBusinessList().size(); k++) {
					if (!TextUtils.isEmpty(item.getBusinessList().get(k).getIcon())) {
					    iconUrls.add(item.getBusinessList().get(k).getIcon());
					}
				    }
				}
			// The cache is written only when not offline, so an offline run never rewrites it.
			if(!sdp_builder.IsOffline){
				SaveUpayData(list);
			}
			
			ParseIcons parseIcon = new ParseIcons(listener, 6004);
			ReadBusinessProxy readIconProxy = null;
			if(!is_qdchttp){
			    ReadIcon readIcon =new ReadIcon(mContext,sdp_builder.IconCacheName,iconUrls,sdp_builder.IsSdcardCache,parseIcon);
			    readIconProxy =new ReadBusinessProxy(readIcon);
			}else{
			    ReadIconQ readIcon =new ReadIconQ(mContext,sdp_builder.IconCacheName,iconUrls,sdp_builder.IsSdcardCache,parseIcon);
			    readIconProxy =new ReadBusinessProxy(readIcon);
			}
			readIconProxy.ReadBusiness();
		}else{
			notify_handler.sendEmptyMessage(2005);
		}
	}
	private void SaveUpayData(List<CategoryItem> businessList) {
	    UpayBusinessData data = new UpayBusinessData();
	    // The skin style comes from SkinStyleInstance, not from AllBusiness, so it is null unless
	    // something has set it.
	    data.setSkinStyle(SkinStyleInstance.getInstance().getSkinStyle());
	    data.setCategoryList(businessList);
	    
	    CacheBusinessFile cacheBusiness = new CacheBusinessFile(mContext,sdp_builder.City,sdp_builder.BusinessName, data);
	    cacheBusiness.ReadBusiness();
	}
	
	//从本地读取 服务列表
	private void ReadLocalBusiness(List<CategoryItem> list){
		if(list != null){
			ReadIcons(list);
			notify_handler.sendEmptyMessage(2004);
		}else{
			AllBusiness.setAllBusiness(null);
			notify_handler.sendEmptyMessage(3001);
		}		
	}
	private String BuildGetVerUrl(){
	    // Example: base B, SP s, merchant m and city c give
	    // B?os=Android&sp=s&mer_id=m&city=c&type=select_json, with values inserted as given.
	    String GetVerUrl = sdp_builder.CheckVerBaseUrl+sdp_builder.args_str+"&type=select_json";
	    return String.format(GetVerUrl, sdp_builder.SP,sdp_builder.MerchantID,sdp_builder.City);
	}
	
	private String BuildGetBusinessUrl(){
	    String GetBusinessUrl = sdp_builder.BusinessBaseUrl+sdp_builder.args_str+"&type=select_json";
	    return String.format(GetBusinessUrl, sdp_builder.SP,sdp_builder.MerchantID,sdp_builder.City);
	}
	
	/**
	 * Requires readProxy to have been set by startProcess or checkVersion first.
	 */
	private void ReadProxyDo(){
	    readProxy.ReadBusiness();
	}
	//开始启动业务流程
	public void startProcess() throws ClassNotFoundException{
	    // 2001 is sent before any reader is chosen, so the handler receives it even if the
	    // ClassNotFoundException below is thrown.
	    notify_handler.sendEmptyMessage(2001);
	    boolean IsOffline = sdp_builder.IsOffline;
	    if(IsOffline)
	    {
		ReadBusinessFromLocal readLocal = new ReadBusinessFromLocal(mContext,sdp_builder.City, sdp_builder.BusinessName, listener, 6001);
		readProxy = new ReadBusinessProxy(readLocal);
	    }else
	    {
		ParseVersion parserVersion= new ParseVersion(listener,6003);		
		if(!is_qdchttp)
		{
		    ReadVersion readVer=new ReadVersion(BuildGetVerUrl(), parserVersion);		    
		    readProxy = new ReadBusinessProxy(readVer);
		}else
		{
		    try {
			// The Q path also needs com.loopj.android.http.AsyncHttpClient; if that class is
			// missing, the exception propagates and no read starts.
			Class.forName("com.loopj.android.http.AsyncHttpClient");
			ReadVersionQ readVerQ = new ReadVersionQ(mContext,BuildGetVerUrl(), parserVersion);	 
			readProxy = new ReadBusinessProxy(readVerQ);
		    } catch (ClassNotFoundException e) {
			throw e;
		    }
		}
	    }
	    ReadProxyDo();
	}
	//外部调用，取出服务基础数据
	public List<CategoryItem> getBusinesses(){
	    // Returns the list held in AllBusiness, reading the cache file when that list is null or
	    // empty. With no readable cache, it returns an empty list.
	    return AllBusiness.getAllBusiness(mContext,sdp_builder.City,sdp_builder.BusinessName);
	}
	
}
