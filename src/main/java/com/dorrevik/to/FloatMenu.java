/*
 * Plain holder for a floating-menu item with public fields. It is filled through the public
 * no-argument constructor or the private all-field one, which only code inside this class can
 * call.
 */
package com.dorrevik.to;

public final class FloatMenu {
    /**
     * Plain int; no values are checked here.
     */
    public int action;
    /**
     * 正常情况下的图标
     */
    public String pic;
    /**
     * 点击情况下的图标
     */
    public String picPress;

    /**
     * 点击跳转的地址
     */
    public String url;

    /**
     * 悬浮菜单的名称
     */
    public String title;

    /**
     * 备用
     */
    public String support;

    /**
     * 触发点
     */
    public int    triggerPoint;

    public boolean checked;

    public FloatMenu() {
    }

    private FloatMenu(int action, String pic, String picPress,
            String url, String title, String support, int triggerPoint, boolean checked) {
        this.action = action;
        this.pic = pic;
        this.picPress = picPress;
        this.url = url;
        this.title = title;
        this.support = support;
        this.triggerPoint = triggerPoint;
        this.checked = checked;
    }

    /**
     * The log text uses its own labels, such as FloatMenusTo, pic_press, trigger_point and
     * isCheck, rather than the field names.
     */
    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("FloatMenusTo{");
        sb.append("action=").append(action);
        sb.append(", pic='").append(pic).append('\'');
        sb.append(", pic_press='").append(picPress).append('\'');
        sb.append(", url='").append(url).append('\'');
        sb.append(", title='").append(title).append('\'');
        sb.append(", support='").append(support).append('\'');
        sb.append(", trigger_point=").append(triggerPoint);
        sb.append(", isCheck=").append(checked);
        sb.append('}');
        return sb.toString();
    }
}
