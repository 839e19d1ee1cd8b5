/*
 * tornelio_rt: the native part of RoutingSet (JNI), for Linux.
 * CreateEntry adds a route to the OS routing table and DeleteEntry removes one, through the
 * kernel's route ioctls. A refusal by the OS (route exists, no permission) is reported on
 * stderr and never ends the program.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <ifaddrs.h>
#include <net/if.h>
#include <net/route.h>
#include <netinet/in.h>
#include <stdio.h>
#include <string.h>
#include <sys/ioctl.h>
#include <sys/socket.h>
#include <unistd.h>

static int set_address(struct sockaddr *sa, const char *text) {
    struct sockaddr_in *in = (struct sockaddr_in *) sa;
    memset(in, 0, sizeof(*in));
    in->sin_family = AF_INET;
    return inet_pton(AF_INET, text, &in->sin_addr) == 1;
}

/* Writes to name the interface that holds the given IPv4 address; returns 0 when none does. */
static int interface_of(const char *address, char *name) {
    struct ifaddrs *list, *ifa;
    struct in_addr wanted;
    int found = 0;
    if (inet_pton(AF_INET, address, &wanted) != 1 || getifaddrs(&list) != 0) {
        return 0;
    }
    for (ifa = list; ifa != NULL && !found; ifa = ifa->ifa_next) {
        if (ifa->ifa_addr != NULL && ifa->ifa_addr->sa_family == AF_INET
                && ((struct sockaddr_in *) ifa->ifa_addr)->sin_addr.s_addr == wanted.s_addr) {
            snprintf(name, IFNAMSIZ, "%s", ifa->ifa_name);
            found = 1;
        }
    }
    freeifaddrs(list);
    return found;
}

static void change_route(unsigned long request, struct rtentry *rt, const char *what,
                         const char *destination) {
    int fd = socket(AF_INET, SOCK_DGRAM, 0);
    if (fd < 0 || ioctl(fd, request, rt) < 0) {
        fprintf(stderr, "tornelio_rt: %s %s: %s\n", what, destination, strerror(errno));
    }
    if (fd >= 0) {
        close(fd);
    }
}

JNIEXPORT void JNICALL Java_net_tornelio_repository_topology_RoutingSet_CreateEntry(
        JNIEnv *env, jobject self, jstring destination, jstring netmask, jstring next,
        jstring localIfaceAddr, jint distance) {
    const char *dst = (*env)->GetStringUTFChars(env, destination, NULL);
    const char *mask = (*env)->GetStringUTFChars(env, netmask, NULL);
    const char *gateway = (*env)->GetStringUTFChars(env, next, NULL);
    const char *local = (*env)->GetStringUTFChars(env, localIfaceAddr, NULL);
    int direct = strcmp(dst, gateway) == 0;
    char device[IFNAMSIZ];
    struct rtentry rt;
    memset(&rt, 0, sizeof(rt));
    rt.rt_flags = RTF_UP;
    if (!set_address(&rt.rt_dst, dst) || !set_address(&rt.rt_genmask, mask)) {
        fprintf(stderr, "tornelio_rt: CreateEntry %s/%s: not an IPv4 address\n", dst, mask);
    } else if (!direct && !set_address(&rt.rt_gateway, gateway)) {
        fprintf(stderr, "tornelio_rt: CreateEntry %s via %s: not an IPv4 address\n", dst, gateway);
    } else {
        if (!direct) {
            rt.rt_flags |= RTF_GATEWAY;
        }
        if (strcmp(mask, "255.255.255.255") == 0) {
            rt.rt_flags |= RTF_HOST;
        }
        /* The kernel keeps rt_metric - 1 as the route's metric. */
        rt.rt_metric = (short) (distance + 1);
        if (interface_of(local, device)) {
            rt.rt_dev = device;
        }
        change_route(SIOCADDRT, &rt, "CreateEntry", dst);
    }
    (*env)->ReleaseStringUTFChars(env, destination, dst);
    (*env)->ReleaseStringUTFChars(env, netmask, mask);
    (*env)->ReleaseStringUTFChars(env, next, gateway);
    (*env)->ReleaseStringUTFChars(env, localIfaceAddr, local);
}

JNIEXPORT void JNICALL Java_net_tornelio_repository_topology_RoutingSet_DeleteEntry(
        JNIEnv *env, jobject self, jstring destination) {
    const char *dst = (*env)->GetStringUTFChars(env, destination, NULL);
    struct rtentry rt;
    memset(&rt, 0, sizeof(rt));
    rt.rt_flags = RTF_UP | RTF_HOST;
    if (set_address(&rt.rt_dst, dst) && set_address(&rt.rt_genmask, "255.255.255.255")) {
        change_route(SIOCDELRT, &rt, "DeleteEntry", dst);
    } else {
        fprintf(stderr, "tornelio_rt: DeleteEntry %s: not an IPv4 address\n", dst);
    }
    (*env)->ReleaseStringUTFChars(env, destination, dst);
}
