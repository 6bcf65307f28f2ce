package unnamed;

/**
 * 页面的公共辅助对象。BaseNormalActivity 只持有它的一个引用，没有调用任何成员。
 */
public class CommonHelper {
}
