/*
 * Integer codes for request kinds; each constant has a distinct value.
 */
package com.dalritec.bquick;

public interface BqRequestMethod {
	/**
	 * Methods
	 */
	int Method_Get = 1;
	int Method_Post = 2;
	int Method_Download = 11;
	int Method_LoadImage = 21;
	int Method_Loopj_Download = 201;
}
