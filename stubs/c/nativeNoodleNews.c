/*
 * Stand-in for libnativeNoodleNews, which NoodleXNews.init loads. The Java side calls nothing
 * in it, so it is empty.
 */
