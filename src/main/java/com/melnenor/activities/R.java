package com.melnenor.activities;

public final class R {
    public static final class array {
        public static final int refresh_interval=0x7f040000;
        public static final int sorting_options=0x7f040001;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int border_color1=0x7f020000;
        public static final int border_color2=0x7f020001;
        public static final int border_color3=0x7f020002;
        public static final int eventrow=0x7f020003;
        public static final int ic_launcher=0x7f020004;
        public static final int panchtantra=0x7f020005;
        public static final int pin=0x7f020006;
        public static final int push_icon=0x7f020007;
    }
    public static final class id {
        public static final int border=0x7f070004;
        public static final int btnShowAllEvents=0x7f07000b;
        public static final int btnShowAttachments=0x7f070003;
        public static final int createNotificationButton=0x7f07000c;
        public static final int edt_eventSearch=0x7f070009;
        public static final int eventDescription=0x7f070007;
        public static final int eventList=0x7f07000a;
        public static final int eventName=0x7f070006;
        public static final int eventrow=0x7f070005;
        public static final int header=0x7f07000f;
        public static final int imageView=0x7f070000;
        public static final int ivIcon=0x7f07000e;
        public static final int ll_mainscreen=0x7f070008;
        public static final int lvattachment=0x7f07000d;
        public static final int menu_exit=0x7f070015;
        public static final int menu_refresh=0x7f070010;
        public static final int menu_search=0x7f070011;
        public static final int menu_sort_by_date=0x7f070012;
        public static final int menu_sort_by_name=0x7f070013;
        public static final int refresh_interval=0x7f070014;
        public static final int textView=0x7f070001;
        public static final int tvEventDesc=0x7f070002;
    }
    public static final class layout {
        public static final int airpush_notify=0x7f030000;
        public static final int attachmentrow=0x7f030001;
        public static final int eventdetail=0x7f030002;
        public static final int eventlist=0x7f030003;
        public static final int main=0x7f030004;
        public static final int notification=0x7f030005;
        public static final int showattachments=0x7f030006;
        public static final int splash=0x7f030007;
        public static final int top_bar=0x7f030008;
    }
    public static final class menu {
        public static final int menu=0x7f060000;
    }
    public static final class string {
        public static final int AppId=0x7f050002;
        public static final int app_name=0x7f050001;
        public static final int hello=0x7f050000;
        public static final int icon=0x7f050003;
    }
}
