// Stand-in for the host platform's ItemHandleDTO: an item handle as a project move hands it on.
package com.ibm.team.projectmove.internal.handler;

public class ItemHandleDTO {
}
