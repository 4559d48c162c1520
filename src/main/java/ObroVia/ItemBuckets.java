/*
 * Groups four HeaderCollection instances for an item, each created empty when the object is built.
 */
package ObroVia;

/**
 * The header collections of an item.
 */
class ItemBuckets {

    public HeaderCollection headers = new HeaderCollection();
    public HeaderCollection body = new HeaderCollection();
    public HeaderCollection trailers = new HeaderCollection();
    public HeaderCollection footers = new HeaderCollection();

}
