import com.garlavo.savanna.common.util.RegEx
import com.garlavo.savanna.security.user.AbstractUserPolicy
import com.garlavo.savanna.security.user.LocalLogin

/**
 * The example's user policy (bean userPolicy): 3 failed attempts lock a login, passwords last 90 days
 * and have 8 characters or more, a digit among them.
 */
class ExampleUserPolicy extends AbstractUserPolicy {
    int getMaxPasswordAttemptsOfGroup(int groupId) {
        3
    }

    int getPasswordExpireDays(LocalLogin user) {
        90
    }

    RegEx getPasswordValidation() {
        new RegEx('(?=.*[0-9]).{8,}')
    }
}
