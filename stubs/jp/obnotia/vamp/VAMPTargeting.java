// Stand-in for the VAMP ad SDK (the SDK can't be had): the user's targeting values.
package jp.obnotia.vamp;

import java.util.Date;

public class VAMPTargeting {
    public enum Gender {
        UNKNOWN, MALE, FEMALE
    }

    private Gender gender = Gender.UNKNOWN;
    private Date birthday;

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public Gender getGender() {
        return gender;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public Date getBirthday() {
        return birthday;
    }
}
