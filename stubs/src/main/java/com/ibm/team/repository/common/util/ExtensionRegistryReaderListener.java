// Stand-in for the host platform's ExtensionRegistryReaderListener: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.util;

public interface ExtensionRegistryReaderListener<T> {
}
