/*
 * One-method contract for starting a read; ReadVersionQ implements it as a POST request.
 */
package com.cylalix.qdone.sdpmanager.interfaces;

public interface IReadBusiness {
	
	/**
	 * 开始读卡逻辑
	 */
	public void ReadBusiness();
}
