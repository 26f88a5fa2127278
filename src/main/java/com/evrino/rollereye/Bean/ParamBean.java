/*
 * Holds a nested tree of plain values: a top-level id and response string, and a body grouping
 * monitor, video, system, time-zone, sound-effect and motion sections. Each class has only fields
 * with a getter/setter pair and no logic, so nothing is validated or defaulted beyond Java's own
 * zero values: unset objects, strings and lists are null, ints 0, doubles 0.0 and booleans false.
 * Every class in the tree implements Serializable, which Java serialization requires of each
 * object it reaches; a nested type added without it makes serializing a populated ParamBean fail
 * with NotSerializableException.
 */
package com.evrino.rollereye.Bean;

import java.io.Serializable;
import java.util.List;

/**
 * No serialVersionUID is declared here or in any nested class, so Java derives one from each
 * class's shape; adding, removing or retyping a field changes it and stops earlier serialized
 * instances from being read back.
 */
public class ParamBean implements Serializable {

    /**
     * id and response are stored as given; neither is checked for null or format.
     */
    private String id;
    private String response;
    private BodyBean body;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public BodyBean getBody() {
        return body;
    }

    public void setBody(BodyBean body) {
        // Replaces the whole body; passing null drops every section at once.
        this.body = body;
    }

    /**
     * Groups the six sections; each getter returns the held object itself, so changes made through
     * it show up in this body, and a section that was never set comes back null, so callers must
     * check before reading its fields.
     */
    public static class BodyBean implements Serializable{

        private MonitorBean monitor;
        private VideoBean video;
        private SystemBean system;
        private TimeZoneBean timeZone;
        private SoundEffectBean soundEffect;
        private MotionBean motion;

        public MonitorBean getMonitor() {
            return monitor;
        }

        public void setMonitor(MonitorBean monitor) {
            this.monitor = monitor;
        }

        public VideoBean getVideo() {
            return video;
        }

        public void setVideo(VideoBean video) {
            this.video = video;
        }

        public SystemBean getSystem() {
            return system;
        }

        public void setSystem(SystemBean system) {
            this.system = system;
        }

        public TimeZoneBean getTimeZone() {
            return timeZone;
        }

        public void setTimeZone(TimeZoneBean timeZone) {
            this.timeZone = timeZone;
        }

        public SoundEffectBean getSoundEffect() {
            return soundEffect;
        }

        public void setSoundEffect(SoundEffectBean soundEffect) {
            this.soundEffect = soundEffect;
        }

        /**
         * Returns the MotionBean section, an object, unlike MonitorBean.isMotion and
         * ZoneBean.isMotion, which are unrelated boolean flags with the same name.
         */
        public MotionBean getMotion() {
            return motion;
        }

        public void setMotion(MotionBean motion) {
            this.motion = motion;
        }

        /**
         * Four independent boolean flags plus an optional zone; nothing ties the flags to each
         * other or to the zone, so any combination can be stored, and a missing zone is null.
         */
        public static class MonitorBean implements Serializable{

            private boolean motion;
            private boolean person;
            private boolean cat;
            private boolean dog;
            private ZoneBean zone;

            public boolean isMotion() {
                return motion;
            }

            public void setMotion(boolean motion) {
                this.motion = motion;
            }

            public boolean isPerson() {
                return person;
            }

            public void setPerson(boolean person) {
                this.person = person;
            }

            public boolean isCat() {
                return cat;
            }

            public void setCat(boolean cat) {
                this.cat = cat;
            }

            public boolean isDog() {
                return dog;
            }

            public void setDog(boolean dog) {
                this.dog = dog;
            }

            public ZoneBean getZone() {
                return zone;
            }

            public void setZone(ZoneBean zone) {
                this.zone = zone;
            }

            /**
             * Holds an active flag, its own motion flag and a list of areas; areas may be null or
             * empty, and the setter stores the caller's list without copying it.
             */
            public static class ZoneBean implements Serializable{

                private boolean active;
                private boolean motion;
                private List<AreasBean> areas;

                public boolean isActive() {
                    return active;
                }

                public void setActive(boolean active) {
                    this.active = active;
                }

                public boolean isMotion() {
                    return motion;
                }

                public void setMotion(boolean motion) {
                    this.motion = motion;
                }

                /**
                 * Returns the stored list itself, so adding or removing through it edits this zone
                 * directly.
                 */
                public List<AreasBean> getAreas() {
                    return areas;
                }

                public void setAreas(List<AreasBean> areas) {
                    this.areas = areas;
                }

                /**
                 * One area: an inside flag and a contour given as an ordered list of x/y points;
                 * nothing enforces a minimum point count, a non-null list, or that the points form
                 * a closed shape.
                 */
                public static class AreasBean implements Serializable{

                    private boolean inside;
                    private List<ContourBean> contour;

                    public boolean isInside() {
                        return inside;
                    }

                    public void setInside(boolean inside) {
                        this.inside = inside;
                    }

                    public List<ContourBean> getContour() {
                        return contour;
                    }

                    public void setContour(List<ContourBean> contour) {
                        this.contour = contour;
                    }

                    /**
                     * A single point as two doubles; no range or unit is enforced, so any value,
                     * including NaN or negative numbers, is kept as set.
                     */
                    public static class ContourBean implements Serializable{

                        private double x;
                        private double y;

                        public double getX() {
                            return x;
                        }

                        public void setX(double x) {
                            this.x = x;
                        }

                        public double getY() {
                            return y;
                        }

                        public void setY(double y) {
                            this.y = y;
                        }
                    }
                }
            }
        }

        /**
         * Nine int values, from width and height to cameraLight, held without range checks; a
         * field never set reads as 0, which callers cannot tell apart from an explicit 0.
         */
        public static class VideoBean implements Serializable{

            private int width;
            private int height;
            private int antiFlicker;
            private int nightVision;
            private int wideDynamic;
            private int wideDynamicRange;
            private int bitRate;
            private int nightVisionSensitivity;
            private int cameraLight;

            public int getWidth() {
                return width;
            }

            public void setWidth(int width) {
                this.width = width;
            }

            public int getHeight() {
                return height;
            }

            public void setHeight(int height) {
                this.height = height;
            }

            public int getAntiFlicker() {
                return antiFlicker;
            }

            public void setAntiFlicker(int antiFlicker) {
                this.antiFlicker = antiFlicker;
            }

            public int getNightVision() {
                return nightVision;
            }

            public void setNightVision(int nightVision) {
                this.nightVision = nightVision;
            }

            public int getWideDynamic() {
                return wideDynamic;
            }

            public void setWideDynamic(int wideDynamic) {
                this.wideDynamic = wideDynamic;
            }

            public int getWideDynamicRange() {
                return wideDynamicRange;
            }

            public void setWideDynamicRange(int wideDynamicRange) {
                this.wideDynamicRange = wideDynamicRange;
            }

            public int getBitRate() {
                return bitRate;
            }

            public void setBitRate(int bitRate) {
                this.bitRate = bitRate;
            }

            public int getNightVisionSensitivity() {
                return nightVisionSensitivity;
            }

            public void setNightVisionSensitivity(int nightVisionSensitivity) {
                this.nightVisionSensitivity = nightVisionSensitivity;
            }

            public int getCameraLight() {
                return cameraLight;
            }

            public void setCameraLight(int cameraLight) {
                this.cameraLight = cameraLight;
            }
        }

        /**
         * Four strings, including freeSpace and mac, kept as text with no parsing; this is a
         * different class from SystemStatus.BodyBean.SystemBean, which holds only swVer and hwVer,
         * so imports must pick the right one.
         */
        public static class SystemBean implements Serializable{

            private String swVer;
            private String hwVer;
            private String mac;
            private String freeSpace;

            public String getSwVer() {
                return swVer;
            }

            public void setSwVer(String swVer) {
                this.swVer = swVer;
            }

            public String getMac() {
                return mac;
            }

            public void setMac(String mac) {
                this.mac = mac;
            }

            public String getFreeSpace() {
                return freeSpace;
            }

            public void setFreeSpace(String freeSpace) {
                this.freeSpace = freeSpace;
            }

            public String getHwVer() {
                return hwVer;
            }

            public void setHwVer(String hwVer) {
                this.hwVer = hwVer;
            }
        }

        /**
         * Mixes strings (GMT, area, continent) with a long time and an int type; time being a
         * long, values above Integer.MAX_VALUE (2147483647) are kept without overflow.
         */
        public static class TimeZoneBean implements Serializable{

            private String GMT;
            private long time;
            private String area;
            private int type;
            private String continent;

            /**
             * Because the first two letters of GMT are upper case, JavaBeans introspection names
             * this property GMT rather than gMT.
             */
            public String getGMT() {
                return GMT;
            }

            public void setGMT(String GMT) {
                this.GMT = GMT;
            }

            public long getTime() {
                return time;
            }

            public void setTime(long time) {
                this.time = time;
            }

            public String getArea() {
                return area;
            }

            public void setArea(String area) {
                this.area = area;
            }

            public int getType() {
                return type;
            }

            public void setType(int type) {
                this.type = type;
            }

            public String getContinent() {
                return continent;
            }

            public void setContinent(String continent) {
                this.continent = continent;
            }
        }

        /**
         * Four int settings, activate, effectValue, patrolEffect and detectEffect, stored
         * independently; nothing links activate to the other three.
         */
        public static class SoundEffectBean implements Serializable{

            private int activate;
            private int effectValue;
            private int patrolEffect;
            private int detectEffect;

            public int getActivate() {
                return activate;
            }

            public void setActivate(int activate) {
                this.activate = activate;
            }

            public int getEffectValue() {
                return effectValue;
            }

            public void setEffectValue(int effectValue) {
                this.effectValue = effectValue;
            }

            public int getPatrolEffect() {
                return patrolEffect;
            }

            public void setPatrolEffect(int patrolEffect) {
                this.patrolEffect = patrolEffect;
            }

            public int getDetectEffect() {
                return detectEffect;
            }

            public void setDetectEffect(int detectEffect) {
                this.detectEffect = detectEffect;
            }
        }

        /**
         * Two int values, VIO and track, with no range checks.
         */
        public static class MotionBean implements Serializable{

            private int VIO;
            private int track;

            /**
             * As with getGMT, the all-caps name keeps the property named VIO under JavaBeans
             * introspection.
             */
            public int getVIO() {
                return VIO;
            }

            public void setVIO(int VIO) {
                this.VIO = VIO;
            }

            public int getTrack() {
                return track;
            }

            public void setTrack(int track) {
                this.track = track;
            }
        }
    }
}
