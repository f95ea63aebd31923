/*
 * Marker interface that only extends Serializable and adds no methods.
 */
package com.zaltatro.framework.component.base;

import java.io.Serializable;

public interface Persistable extends Serializable {
}
