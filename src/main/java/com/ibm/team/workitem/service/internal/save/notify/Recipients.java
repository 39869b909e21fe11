/*
 * Collects the people to notify about a work item, one entry per contributor UUID, each tagged
 * with how it relates to the item. Callers feed contributors through add, which skips null and
 * archived contributors, the null-contributor ID and unusable email addresses, and on repeats
 * keeps the strongest relation. getSubscribers then returns the gathered entries as an array.
 */
package com.ibm.team.workitem.service.internal.save.notify;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.internal.model.DefaultModel;

import java.util.HashMap;


/**
 * A helper class to generate lists of all subscribers, encoded with the kind of subscription.   
 * 
 */
class Recipients {
    /**
     * Relation codes ranked from weakest to strongest; each code is also the index into NAMES, so
     * both must keep the same order.
     */
    static final int
        UNKNOWN=0,
        CONSUMER=1,
        MODIFIER=2,
        SUBSCRIBER=3,
        CREATOR=4,
        OWNER=5;

    private static final String[] NAMES =
        { "unknown", "consumer", "modifier", "subscriber", "creator", "owner" };

    class Recipient {
        private String fId;
        private int fRelation;
        private String fMail;
        private boolean fPrefersHtmlFormat;

        private Recipient(String id, int relation, String mail, boolean preferHtmlFormat) {
            fId= id;
            fRelation= relation;
            fMail= mail;
            fPrefersHtmlFormat= preferHtmlFormat;
        }

        String getId() {
            return fId;
        }

        String getRelation() {
            return NAMES[fRelation];
        }

        void setRelation(int relation) {
            // Only raises the relation. For example, MODIFIER (2) then SUBSCRIBER (3) stores 3,
            // and a later CONSUMER (1) leaves 3. Codes outside 0 to 5 are ignored.
            if (relation >= UNKNOWN && relation <= OWNER && relation > fRelation)
                fRelation= relation;
        }

        String getEmailAddress() {
            return fMail;
        }

        /**
         * Identity is the UUID string alone, matching the map key.
         */
        public boolean equals(Object obj) {
            if (obj instanceof Recipient)
                return fId.equals(((Recipient) obj).fId);
            else
                return super.equals(obj);
        }

        public int hashCode() {
            return fId.hashCode();
        }

        boolean isSame(IContributor subscriber) {
            return fId.equals(subscriber.getItemId().getUuidValue());
        }

        public boolean prefersHtmlFormat() {
            return fPrefersHtmlFormat;
        }
    }

    private HashMap<String, Recipient> fMap= new HashMap<String, Recipient>();

    void add(IContributor contributor, int relation, boolean preferHtmlFormat) {
        if (contributor != null
                && !contributor.isArchived()) {
            UUID itemId= contributor.getItemId();
            if (!itemId.equals(DefaultModel.NULL_CONTRIBUTOR_ITEM_ID)) {
                String id= itemId.getUuidValue();
                Recipient recipient= fMap.get(id);
                if (recipient == null) {
                    String emailAddress= contributor.getEmailAddress().trim();
                    // Needs more than two characters and an '@' after the first character: "a@b"
                    // passes, "@ab" fails. A rejected contributor is not stored, so a later add
                    // checks it again.
                    if (emailAddress.length() > 2 && emailAddress.indexOf('@') > 0)
                        fMap.put(id, new Recipient(id, relation, emailAddress, preferHtmlFormat));
                }
                else {
                    recipient.setRelation(relation);
                    // TODO: What about changed HTML format preferences?
                }
            }
        }
    }

    Recipient[] getSubscribers() {
        // Array order follows the HashMap and is unspecified.
        return fMap.values().toArray(new Recipient[fMap.size()]);
    }
}
