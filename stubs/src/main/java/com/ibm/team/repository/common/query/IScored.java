// Stand-in for the host platform's IScored: a text query hit: an item handle with its score.
package com.ibm.team.repository.common.query;

public interface IScored {

	com.ibm.team.repository.common.IItemHandle getHandle();
}
