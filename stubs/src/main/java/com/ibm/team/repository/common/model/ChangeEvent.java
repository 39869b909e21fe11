// Stand-in for the host platform's ChangeEvent: the change event item's implementation type (an item proxy of IChangeEvent).
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IChangeEvent;

public interface ChangeEvent extends IChangeEvent {
}
