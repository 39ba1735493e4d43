/*
 * Caches models by fully qualified class name, creating one reflectively through its no-argument
 * constructor on first request when asked to.
 */
package com.dalritec.bquick;

import com.dalritec.bquick.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class BqModelFactory {

	private BqModelFactory() {}
	
	private static Map<String, BqModel> warehouse = new HashMap<String, BqModel>();
	
	public static BqModel getModelWithName(String modelName,
			boolean newInstanceIfNull) {
		BqModel model = null;
		if (!Utils.isEmpty(modelName)) {
			model = warehouse.get(modelName);
			if (model == null && newInstanceIfNull) {
				try {
					Object modelObj = Class.forName(modelName).newInstance();
					// A class that is not a BqModel, or whose creation throws, yields null and is
					// not cached, so a later call tries again.
					if (modelObj instanceof BqModel) {
						model = (BqModel) modelObj;
					}
					if (model != null) {
						warehouse.put(modelName, model);
					}
				} catch (InstantiationException e) {
					model = null;
				} catch (IllegalAccessException e) {
					model = null;
				} catch (ClassNotFoundException e) {
					model = null;
				}
			}
		}
		
		return model;
	}
}
