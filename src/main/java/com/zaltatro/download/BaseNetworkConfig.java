package com.zaltatro.download;

/**
 * 类描述：网络配置基类; subclasses read the device's network.
 */
public abstract class BaseNetworkConfig implements INetworkConfig {
}
