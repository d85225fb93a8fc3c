/*
 * Provides a Module menu whose contents are rebuilt each time it opens. It holds a port submenu
 * listing serial port names with the module's current one checked. It also holds an IP submenu
 * that shows a placeholder and then fills in the module's IP address from a background task. The
 * enabled flag, read at build time, decides whether those submenus get content or appear disabled
 * and empty. Port choices reach the ActionListener given to the constructor, with the port name as
 * the action command.
 */
package ralretra.editor.menus;

import ralretra.DSLog;
import ralretra.exception.SerialPortDoesNotExistException;
import ralretra.exception.SerialPortTestExecption;
import ralretra.io.Module;
import ralretra.io.ModuleSerialPort;

import java.awt.event.ActionListener;
import java.util.concurrent.CompletableFuture;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Contains menu items for single module and provides content filling.
 */
public class ModuleMenu {
    public JMenu menu;
    private ActionListener portListener;
    /**
     * Public and read on every opening, so a change takes effect the next time the menu is
     * selected.
     */
    public boolean enabled = true;
    public ModuleMenu(){
        initMenu();
    }
    /**
     * The no-argument constructor leaves portListener null, so port items then carry no listener.
     */
    public ModuleMenu(ActionListener actionListener){
        initMenu();
        this.portListener = actionListener;
    }
    private void initMenu(){
        menu = new JMenu();
        menu.addMenuListener(new MenuListener() {
            @Override
            public void menuSelected(MenuEvent e) {
                // Clearing first keeps the submenus from piling up; without it, each opening would
                // append another port and IP pair.
                getMenu(ModuleMenu.this).removeAll();
                getMenu(ModuleMenu.this).add(createPortMenu(ModuleMenu.this).getComponent());
                getMenu(ModuleMenu.this).add(createIpMenu(ModuleMenu.this).getComponent());
            }

            @Override
            public void menuDeselected(MenuEvent e) {

            }

            @Override
            public void menuCanceled(MenuEvent e) {
            }
        });
        menu.setText("Module");
    }
    /**
     * Menu of the given module menu.
     * @param menu
     * @return JMenu
     */
    public static JMenu getMenu(ModuleMenu menu){
        return menu.menu;
    }
    /**
     * Create new port menu.
     * @param menu
     * @return JMenu
     */
    public static JMenu createPortMenu(ModuleMenu menu){
        JMenu portsMenu = new JMenu();
        portsMenu.setText("Select Port");
        if(menu.enabled){
            String selectedPortName = Module.getModuleName();
            // Port names are queried afresh on every opening, so the list follows ports that
            // appear or disappear.
            String[] availablePortNames = new ModuleSerialPort().getPortNames();
            for (String portName : availablePortNames) {
                JCheckBoxMenuItem jMenuItem = new JCheckBoxMenuItem();
                jMenuItem.setText(portName);
                // The port name is the action command, which lets the shared listener tell which
                // port was picked.
                jMenuItem.setActionCommand(portName);
                jMenuItem.addActionListener(menu.portListener);
                // The items are plain check boxes with no button group. The check reflects the
                // module name at build time, and the list is rebuilt on the next opening.
                if (selectedPortName.equals(portName)) {
                    jMenuItem.setState(true);
                }else{
                    jMenuItem.setState(false);
                }
                portsMenu.add(jMenuItem);
            }
        }else{
            // enabled is always false on this branch, so the submenu shows as disabled with no
            // items.
            portsMenu.setEnabled(menu.enabled);
        }
        return portsMenu;
    }
    /**
     * Create new ip menu.
     * @param menu
     * @return JMenu
     */
    public static JMenu createIpMenu(ModuleMenu menu){
        JMenu ipMenu = new JMenu();
        ipMenu.setText("IP Address");
        if(menu.enabled){
            JCheckBoxMenuItem jMenuItem = new JCheckBoxMenuItem();
            jMenuItem.setText("ip: fetching...     ");
            ipMenu.add(jMenuItem);
            // Runs on the common fork-join pool, so the method returns, and the menu shows the
            // placeholder, before the port check finishes. The boolean result is not kept.
            CompletableFuture.supplyAsync(() -> {
                // Maps the port's message types to DSLog levels, logging DONE as OK and anything
                // unlisted as INFO.
                ModuleSerialPort mkp = new ModuleSerialPort((s, messageType, data) ->{
                    switch(messageType){
                        case INFO:      DSLog.log(s, DSLog.MessageType.INFO,    null); break;
                        case WARNING:   DSLog.log(s, DSLog.MessageType.WARNING, null); break;
                        case ERROR:     DSLog.log(s, DSLog.MessageType.ERROR,   null); break;
                        case DONE:      DSLog.log(s, DSLog.MessageType.OK,      null); break;
                        default:        DSLog.log(s, DSLog.MessageType.INFO,    null); break;
                    }
                });
                try {
                    mkp.waitForPort();
                }catch (SerialPortDoesNotExistException ex) {
                    // Every exit path, whether it fails or not, shows whatever Module.getIpAddress
                    // returns at that moment.
                    jMenuItem.setText(Module.getIpAddress());return false;
                }
                try {
                    mkp.checkModule();
                }catch (SerialPortTestExecption ex) {
                    jMenuItem.setText(Module.getIpAddress());return false;
                }
                jMenuItem.setText(Module.getIpAddress());return true;
            });
        }else{
            ipMenu.setEnabled(menu.enabled);
        }
        return ipMenu;
    }
}
