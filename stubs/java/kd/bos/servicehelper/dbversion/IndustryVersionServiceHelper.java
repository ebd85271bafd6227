// Stand-in for the host platform's industry version service: a product's version is its t_bas_industry_version
// row (H2); the stand-in keeps no version captions, so none are listed.
package kd.bos.servicehelper.dbversion;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dbversion.IndustryVersionInfo;
import kd.bos.standin.Sql;

public class IndustryVersionServiceHelper {
    private IndustryVersionServiceHelper() {
    }

    /** The installed version of a product (null when it is not installed). */
    public static IndustryVersionInfo getVersion(String productNumber, String isv) {
        try (PreparedStatement st = Sql.connection().prepareStatement("select fversion, fupgradetime from t_bas_industry_version where fproductnumber = ?")) {
            st.setString(1, productNumber);
            try (ResultSet rs = st.executeQuery()) {
                return rs.next() ? new IndustryVersionInfo(rs.getString(1), rs.getTimestamp(2)) : null;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The captioned versions of an isv's product type: none are kept. */
    public static List<IndustryVersionInfo> getCaption(String isv, String type) {
        return new ArrayList<>();
    }
}
