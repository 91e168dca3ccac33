package org.wellarel.pd4ml;

import org.wellarel.cache.ResourceCache;

/**
 * Carries the resource cache of one PD4ML instance to another (PD4ML.getCache / setCache), so
 * pooled converters can share loaded resources.
 */
public class PD4Cache {

	/**
	 * Null on a new instance until setResourceCache is called.
	 */
	private ResourceCache resourceCache;

	public PD4Cache() {
	}

	public void setResourceCache(ResourceCache resourceCache) {
		this.resourceCache = resourceCache;
	}

	public ResourceCache getResourceCache() {
		return resourceCache;
	}
}
