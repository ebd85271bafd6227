// Stand-in for the host platform's phone number check: "[+country-]number"; a Chinese (86) mobile number has 11
// digits starting with 1, others 5 to 15 digits.
package kd.bos.permission.util;

public class PhoneValidator {
    private final String errorMsg;

    public PhoneValidator(String phone, boolean required) {
        String country = phone.contains("-") ? phone.substring(0, phone.indexOf('-')).replace("+", "") : "86";
        String number = phone.contains("-") ? phone.substring(phone.indexOf('-') + 1) : phone;
        boolean valid = "86".equals(country) ? number.matches("1\\d{10}") : country.matches("\\d{1,4}") && number.matches("\\d{5,15}");
        errorMsg = valid ? null : "手机号格式不正确";
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
