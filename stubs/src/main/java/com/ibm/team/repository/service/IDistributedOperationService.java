// Stand-in for the host platform's repository service: hands out named maps shared between the server's nodes.
package com.ibm.team.repository.service;

import com.ibm.team.jfs.app.distributed.IDistributedMap.Serializer;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IDistributedOperationService {

	/** The map with this name, its keys and values stored through the given serializers. */
	<K, V> IDistributedMap<K, V> getMap(String name, Serializer<K, String> keySerializer, Serializer<V, byte[]> valueSerializer)
			throws TeamRepositoryException;

	/** A map shared between nodes; null values are not stored. */
	public interface IDistributedMap<K, V> {

		V get(K key) throws TeamRepositoryException;

		/** Removes the entry and returns its value, or null. */
		V remove(K key) throws TeamRepositoryException;

		/** Replaces the value only while the key still maps to oldValue. */
		boolean replace(K key, V oldValue, V newValue) throws TeamRepositoryException;

		/** Stores the value unless the key is present; returns the value already there, or null. */
		V putIfAbsent(K key, V value) throws TeamRepositoryException;

		void put(K key, V value) throws TeamRepositoryException;

		/** Drops the map from this node. */
		void destroy();
	}

	boolean isInCluster();

	/** The value holder with this name, its value stored through the given serializer. */
	<V> IDistributedValue<V> getValueHolder(String name, Serializer<V, byte[]> valueSerializer) throws TeamRepositoryException;

	/** A single value shared between nodes. */
	public interface IDistributedValue<V> extends com.ibm.team.jfs.app.distributed.IDistributedValue<V, TeamRepositoryException> {

		V get() throws TeamRepositoryException;

		/** Sets the value only while it is still expected (compared by equals); answers whether it was set. */
		boolean compareAndSet(V expected, V value) throws TeamRepositoryException;
	}
}
