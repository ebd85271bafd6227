// Stand-in for the host platform's languages of an account: the stand-in's one account has the enabled
// languages (see InteServiceHelper).
package kd.bos.login.user;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dc.api.model.Account;
import kd.bos.login.model.Language;
import kd.bos.servicehelper.inte.InteServiceHelper;

public class LanguageService {
    private LanguageService() {
    }

    public static List<Language> getAllLanguage(Account account) {
        return InteServiceHelper.getEnabledLang().stream().map(l -> new Language(l.getNumber())).collect(Collectors.toList());
    }
}
