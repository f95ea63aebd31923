package com.zaltatro.download;

/**
 * 类描述：存储基类; subclasses choose where the rows live.
 */
public abstract class BaseDataStore implements IDataStore {
}
