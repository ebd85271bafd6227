// Stand-in for the host platform's node of a tree menu.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeMenuNode {
    private final String parentid;
    private final String id;
    private final String text;
    private final String imageUrl;
    private String grayValid;
    private final List<TreeMenuNode> children = new ArrayList<>();

    public TreeMenuNode(String parentid, String id, String text, String imageUrl, String hoverImageUrl) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
        this.imageUrl = imageUrl;
    }

    public String getParentid() {
        return parentid;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getGrayValid() {
        return grayValid;
    }

    public void setGrayValid(String grayValid) {
        this.grayValid = grayValid;
    }

    public List<TreeMenuNode> getChildren() {
        return children;
    }
}
