/*
 * Empty abstract class declaring no fields or methods.
 */
package com.kk.zhubojie.player;

public abstract class PlayerBase {
}
