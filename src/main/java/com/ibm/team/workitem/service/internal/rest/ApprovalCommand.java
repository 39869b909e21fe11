/*
 * Parses a JSON approval command into an object that edits the approvals of a work item. The
 * static create reads the id, cmd and param fields and picks the Factory constant whose name
 * equals cmd. That constant checks the parameters and returns an anonymous ApprovalCommand that
 * captures them. Calling modify on the result applies the change to the work item's IApprovals: it
 * creates, updates or removes an approval descriptor, or adds, updates or removes one approver's
 * approval. Descriptors are matched by their numeric internal id and approvers by contributor item
 * id; commands whose target descriptor is not found change nothing.
 */
package com.ibm.team.workitem.service.internal.rest;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.workitem.common.internal.model.ApprovalDescriptor;
import com.ibm.team.workitem.common.model.IApproval;
import com.ibm.team.workitem.common.model.IApprovalDescriptor;
import com.ibm.team.workitem.common.model.IApprovals;
import com.ibm.team.workitem.common.model.IWorkItem;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Timestamp;
import java.util.List;

import org.eclipse.core.runtime.Assert;

public abstract class ApprovalCommand {

    /**
     * JSON keys read from the command object and from its param object.
     */
    private static final String TYPE = "type";
    private static final String NAME = "name";
    private static final String DUE_DATE = "dueDate";
    private static final String APPROVERS = "approvers";
    private static final String STATE = "state";
    private static final String USER = "user";
    private static final String ID = "id";
    private static final String CMD = "cmd";
    private static final String PARAM = "param";

    /**
     * Each constant's name is the cmd string it handles, so renaming a constant changes the
     * accepted command names. Parameters are checked in create, so invalid input fails before any
     * work item is touched.
     */
    private enum Factory {
        createApproval {
            @Override
            protected ApprovalCommand create(final Long id, final JSONObject params) {
                String type = getString(params, TYPE);
                String name = getString(params, NAME);
                Long dueDateMillis = getLong(params, DUE_DATE);
                // A missing or zero due date means no due date is set on the new descriptor.
                final Timestamp dueDate = dueDateMillis != null && dueDateMillis != 0 ? new Timestamp(dueDateMillis) : null;
                // Type and name are required here, unlike in updateApproval where they are
                // optional.
                Assert.isLegal(isNotEmpty(type));
                Assert.isLegal(isNotEmpty(name));
                return new ApprovalCommand() {
                    @Override
                    public void modify(IWorkItem currentWorkItem) {
                        IApprovals approvals = currentWorkItem.getApprovals();
                        IApprovalDescriptor approvalDescriptor = approvals.createDescriptor(type, name);
                        if(dueDate != null) {
                            approvalDescriptor.setDueDate(dueDate);
                        }
                        // The new descriptor's internal id is read so that approvers can be
                        // attached by running updateApprover against this same descriptor.
                        long approvalDescriptorId = ((ApprovalDescriptor)approvalDescriptor).getId();
                        JSONArray approvers = (JSONArray)params.get(APPROVERS);
                        if (approvers != null) {
                            // Each approvers entry is a param object for updateApprover, with user
                            // and an optional state, and it is applied at once to the same work
                            // item.
                            for (Object parameter : approvers) {
                                ApprovalCommand subCommand = Factory.updateApprover.create(approvalDescriptorId, (JSONObject)parameter);
                                subCommand.modify(currentWorkItem);
                            }
                        }
                    }
                };
            }
        },
        updateApproval {
            @Override
            protected ApprovalCommand create(final Long id, final JSONObject params) {
                final String type = getString(params, TYPE);
                final String name = getString(params, NAME);
                Long dueDateMillis = getLong(params, DUE_DATE);
                final Timestamp dueDate = dueDateMillis != null && dueDateMillis != 0 ? new Timestamp(dueDateMillis) : null;
                // id names the descriptor to change. It is unboxed when passed to
                // findApprovalDescriptor, so it must not be null.
                Assert.isNotNull(id);
                return new ApprovalCommand() {
                    @Override
                    public void modify(IWorkItem currentWorkItem) {
                        IApprovals approvals = currentWorkItem.getApprovals();
                        IApprovalDescriptor approvalDescriptor = findApprovalDescriptor(approvals, id);
                        if (approvalDescriptor != null) {
                            // An empty or missing name or type leaves the current value unchanged.
                            if(isNotEmpty(name)) {
                                approvalDescriptor.setName(name);
                            }
                            if(isNotEmpty(type)) {
                                approvalDescriptor.setTypeIdentifier(type);
                            }
                            // Whether dueDate is set depends on the key being present, not on its
                            // value. A value of 0 passes null to setDueDate, while an absent key
                            // leaves the due date alone.
                            if(params.containsKey(DUE_DATE)) {
                                approvalDescriptor.setDueDate(dueDate);
                            }
                        }
                    }
                };
            }
        },
        updateApprover {
            @Override
            protected ApprovalCommand create(final Long id, final JSONObject params) {
                // user must hold a contributor UUID string; state is optional.
                final String userItemId = getString(params, USER);
                final String state = getString(params, STATE);
                Assert.isNotNull(id);
                Assert.isLegal(isNotEmpty(userItemId));

                return new ApprovalCommand() {
                    @Override
                    public void modify(IWorkItem currentWorkItem) {
                        IApprovals approvals = currentWorkItem.getApprovals();
                        IContributorHandle approver = createContributorHandle(userItemId);
                        IApprovalDescriptor approvalDescriptor = findApprovalDescriptor(approvals, id);
                        if (approvalDescriptor == null) {
                            return;
                        }
                        // An approver with no approval on this descriptor gets a new one, so this
                        // command both adds and updates approvers.
                        IApproval approval = findApproval(approvals, approvalDescriptor, approver);
                        if (approval == null) {
                            approval = approvals.createApproval(approvalDescriptor, approver);
                            approvals.add(approval);
                        }
                        // Without a state, the approval keeps its current or initial state.
                        if(isNotEmpty(state)) {
                            approval.setStateIdentifier(state);
                        }

                    }
                };
            }
        },
        removeApproval {
            @Override
            protected ApprovalCommand create(final Long id, final JSONObject params) {
                Assert.isNotNull(id);

                return new ApprovalCommand() {
                    @Override
                    public void modify(IWorkItem currentWorkItem) {
                        IApprovals approvals = currentWorkItem.getApprovals();
                        IApprovalDescriptor approvalDescriptor = findApprovalDescriptor(approvals, id);
                        if(approvalDescriptor != null) {
                            // Removing the descriptor goes through IApprovals; a descriptor id
                            // that is not found is ignored.
                            approvals.remove(approvalDescriptor);
                        }
                    }
                };
            }
        },
        removeApprover {
            @Override
            protected ApprovalCommand create(final Long id, final JSONObject params) {
                final String userItemId = getString(params, USER);
                Assert.isNotNull(id);
                Assert.isLegal(isNotEmpty(userItemId));

                return new ApprovalCommand() {
                    @Override
                    public void modify(IWorkItem currentWorkItem) {
                        IApprovals approvals = currentWorkItem.getApprovals();
                        IContributorHandle approver = createContributorHandle(userItemId);
                        IApprovalDescriptor approvalDescriptor = findApprovalDescriptor(approvals, id);
                        if (approvalDescriptor == null) {
                            return;
                        }
                        IApproval approval = findApproval(approvals, approvalDescriptor, approver);
                        if (approval != null) {
                            approvals.remove(approval);
                        }
                    }
                };
            }
        };

        protected abstract ApprovalCommand create(Long id, JSONObject params);
    }

    /**
     * Enum.valueOf throws IllegalArgumentException for an unknown cmd and NullPointerException for
     * a null one. Only parse failures reported as IOException become a TeamRepositoryException.
     */
    public static ApprovalCommand create(String commandString) throws TeamRepositoryException {
        try {
            JSONObject commandObject = JSONObject.parse(new StringReader(commandString));
            Long id = getLong(commandObject, ID);
            String command = getString(commandObject, CMD);
            JSONObject params = (JSONObject) commandObject.get(PARAM);
            return Factory.valueOf(command).create(id, params);
        } catch (IOException e) {
            throw new TeamRepositoryException("Illegal JSON approval command", e);
        }
    }

    /**
     * The package-private constructor limits subclasses to this package, such as the Factory's
     * anonymous commands.
     */
    ApprovalCommand() {};

    public abstract void modify(final IWorkItem currentWorkItem);

    /**
     * Returns the first descriptor whose internal numeric id equals id, or null. Each descriptor
     * is cast to the internal ApprovalDescriptor to read that id.
     */
    protected IApprovalDescriptor findApprovalDescriptor(IApprovals approvals, long id) {
        for(IApprovalDescriptor desc : approvals.getDescriptors()) {
            ApprovalDescriptor approvalDescriptor = (ApprovalDescriptor)desc;
            if(id == approvalDescriptor.getId()) {
                return approvalDescriptor;
            }
        }
        return null;
    }

    /**
     * Compares approvers by item id only, so any handle to the same contributor matches.
     */
    protected IApproval findApproval(IApprovals approvals, IApprovalDescriptor approvalDescriptor,
            IContributorHandle approver) {
        List<IApproval> approvalList = approvals.getContents(approvalDescriptor);
        for (IApproval approval : approvalList) {
            if(approval.getApprover().sameItemId(approver)) {
                return approval;
            }
        }
        return null;
    }

    private static Long getLong(JSONObject object, String key) {
        return RestUtils.getLong(object, key);
    }

    private static String getString(JSONObject object, String key) {
        return RestUtils.getString(object, key);
    }

    /**
     * True only for a non-null string of at least one character, so whitespace counts as content.
     */
    protected static boolean isNotEmpty(String value) {
        if (value == null || value.length() <= 0) return false;
        return true;
    }

    /**
     * Builds a contributor handle straight from the UUID string. It is used for id comparison and
     * for new approvals.
     */
    protected IContributorHandle createContributorHandle(String userItemId) {
        return (IContributorHandle)IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf(userItemId), null);
    }

}
