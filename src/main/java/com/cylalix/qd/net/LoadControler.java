/*
 * Returned by each ResourceLoader load as that load's only handle.
 */
package com.cylalix.qd.net;

/**
 * 加载控制：取消后不再回调。
 */
public interface LoadControler {

    void cancel();
}
