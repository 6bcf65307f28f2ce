package com.qualelio.fragment;

/**
 * 追番的第二个页面：与ZhuifanFragment相同的列表
 */
public class ZhuifanFragment2 extends ZhuifanFragment {
}
