/*
 * Stand-in for the framework's way of following the OSGi services it uses (the renderer factories,
 * validator factories, node decorators and view models the property-sheet plug-ins register); no
 * caller in com.soldarex.vdf.propertysheet names it.
 */
package com.soldarex.uidesigner.properties.impl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.ToDoubleFunction;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The services of a type as they are registered and unregistered, while open; outside an OSGi
 * framework only the ones added by hand.
 */
public class ServiceList<T> {

	private final List<T> services = new CopyOnWriteArrayList<>();
	private ServiceTracker<T, T> tracker;

	public ServiceList(Class<T> type) {
		Bundle bundle = FrameworkUtil.getBundle(ServiceList.class);
		BundleContext context = bundle != null ? bundle.getBundleContext() : null;
		if (context != null) {
			tracker = new ServiceTracker<>(context, type, null) {
				@Override
				public T addingService(ServiceReference<T> reference) {
					T service = super.addingService(reference);
					services.add(service);
					return service;
				}

				@Override
				public void removedService(ServiceReference<T> reference, T service) {
					services.remove(service);
					super.removedService(reference, service);
				}
			};
			tracker.open();
		}
	}

	public List<T> get() {
		return services;
	}

	/** The service that scores highest, NaN counting as not applicable; null if none applies */
	public T best(ToDoubleFunction<T> score) {
		T best = null;
		double bestScore = Double.NEGATIVE_INFINITY;
		for (T service : services) {
			double s = score.applyAsDouble(service);
			if (!Double.isNaN(s) && s > bestScore) {
				best = service;
				bestScore = s;
			}
		}
		return best;
	}

	public void add(T service) {
		services.add(service);
	}

	public void close() {
		if (tracker != null) {
			tracker.close();
		}
	}
}
