// Stand-in for the host platform's AccountUtils: a tenant's accounts are the ids in the mc.accounts setting.
package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dc.api.model.Account;

public class AccountUtils {

    public static List<Account> getAllAccounts(String tenantId) {
        List<Account> accounts = new ArrayList<>();
        for (String accountId : System.getProperty("mc.accounts", "acct_1").split(",")) {
            if (!accountId.isBlank()) {
                accounts.add(new Account(accountId.trim(), tenantId));
            }
        }
        return accounts;
    }
}
