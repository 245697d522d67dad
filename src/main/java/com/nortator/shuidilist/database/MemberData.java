/*
 * Data class that the JSON mapper fills from the server's member object and writes back when it is
 * stored. Field names keep the server's snake_case keys because the mapper matches the getters and
 * setters made from them. @Keep stops code shrinking from renaming or removing those members,
 * which would break the mapping. Flags are ints rather than booleans: UserSession compares is_new
 * and enabled with 1.
 */
package com.nortator.shuidilist.database;

import android.support.annotation.Keep;

import java.util.List;

/**
 * The signed-in member as the server sends it (the "data" of a login or user-info answer).
 */
@Keep
public class MemberData {

    private int uid;
    /**
     * UserSession carries the previous token over into later answers that lack one, so a profile
     * refresh does not sign the member out.
     */
    private String access_token;
    private String nickname;
    private String avatar;
    private String signature;
    private int drops;
    private String invite_code;
    private int invites;
    private int active_punchins;
    /**
     * The value 1 marks a new member; isNewMember tests for exactly that value.
     */
    private int is_new;
    /**
     * Null when the answer leaves it out; the feature lookups in UserSession treat null as owning
     * no features.
     */
    private List<FeaturesList> features;

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public int getDrops() {
        return drops;
    }

    public void setDrops(int drops) {
        this.drops = drops;
    }

    public String getInvite_code() {
        return invite_code;
    }

    public void setInvite_code(String invite_code) {
        this.invite_code = invite_code;
    }

    public int getInvites() {
        return invites;
    }

    public void setInvites(int invites) {
        this.invites = invites;
    }

    public int getActive_punchins() {
        return active_punchins;
    }

    public void setActive_punchins(int active_punchins) {
        this.active_punchins = active_punchins;
    }

    public int getIs_new() {
        return is_new;
    }

    public void setIs_new(int is_new) {
        this.is_new = is_new;
    }

    public List<FeaturesList> getFeatures() {
        return features;
    }

    public void setFeatures(List<FeaturesList> features) {
        this.features = features;
    }

    /**
     * A lab feature the member owns; enabled is 1 while it is switched on.
     */
    @Keep
    public static class FeaturesList {
        /**
         * Server id of the feature; the lookups in UserSession match on token, not on this.
         */
        private int fid;
        private String name;
        private String desc;
        /**
         * The key that UserSession matches: in_funpin_shuidilist_ followed by the feature number.
         */
        private String token;
        /**
         * setFeatureEnabled writes 1 or 0 here and then stores the whole member again.
         */
        private int enabled;

        public int getFid() {
            return fid;
        }

        public void setFid(int fid) {
            this.fid = fid;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public int getEnabled() {
            return enabled;
        }

        public void setEnabled(int enabled) {
            this.enabled = enabled;
        }
    }
}
